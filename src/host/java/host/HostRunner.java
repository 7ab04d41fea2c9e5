package host;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.server.ChatServer;

/**
 * Runs the app under Robolectric, the Android host here. It starts the replacement of the chat
 * site's servers (stubs/server) once per JVM and keeps its classes out of the Android sandbox, so
 * that the app and a test see the same server.
 */
public class HostRunner extends RobolectricTestRunner {

	static {
		// Android's URLConnection.getContent gives the stream for every type; the JDK would give an
		// image producer for images.
		URLConnection.setContentHandlerFactory(mimetype -> new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws IOException {
				return connection.getInputStream();
			}
		});
	}

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			ChatServer.start();
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubs.server").build();
	}
}
