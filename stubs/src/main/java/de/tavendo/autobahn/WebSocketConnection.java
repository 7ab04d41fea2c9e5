// Stand-in for the Autobahn|Android library (de.tavendo.autobahn), written for this project.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A WebSocket client on top of Java-WebSocket. connect() returns at once; the handler is called
 * back on the main thread. Text sent while the connection is not open is dropped.
 */
public class WebSocketConnection {
	private static final int CONNECT_TIMEOUT_MS = 20000;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private Client mClient;

	public synchronized void connect(String wsUri, WebSocketHandler wsHandler) throws WebSocketException {
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid WebSockets URI", e);
		}
		if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
			throw new WebSocketException("unsupported scheme for WebSockets URI");
		}
		if (uri.getHost() == null) {
			throw new WebSocketException("no host in WebSockets URI");
		}
		if (mClient != null) {
			if (mClient.isOpen()) {
				throw new WebSocketException("already connected");
			}
			// A previous attempt still connecting (or closing) is dropped without further callbacks.
			mClient.mAbandoned = true;
			mClient.close();
		}
		mClient = new Client(uri, wsHandler);
		mClient.connect();
	}

	public synchronized boolean isConnected() {
		return mClient != null && mClient.isOpen();
	}

	public void sendTextMessage(String payload) {
		Client client;
		synchronized (this) {
			client = mClient;
		}
		if (client != null && client.isOpen()) {
			try {
				client.send(payload);
			} catch (WebsocketNotConnectedException e) {
				// closed meanwhile: dropped
			}
		}
	}

	public void disconnect() {
		Client client;
		synchronized (this) {
			client = mClient;
		}
		if (client != null) {
			client.close();
		}
	}

	private final class Client extends WebSocketClient {
		private final WebSocketHandler mHandler;
		volatile boolean mAbandoned;
		private final AtomicBoolean mClosed = new AtomicBoolean();

		Client(URI uri, WebSocketHandler handler) {
			super(uri, new Draft_6455(), null, CONNECT_TIMEOUT_MS);
			mHandler = handler;
		}

		private void post(final Runnable event) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mAbandoned && mHandler != null) {
						event.run();
					}
				}
			});
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			post(new Runnable() {
				@Override
				public void run() {
					mHandler.onOpen();
				}
			});
		}

		@Override
		public void onMessage(final String message) {
			post(new Runnable() {
				@Override
				public void run() {
					mHandler.onTextMessage(message);
				}
			});
		}

		@Override
		public void onClose(final int code, final String reason, boolean remote) {
			if (!mClosed.compareAndSet(false, true)) {
				return;
			}
			post(new Runnable() {
				@Override
				public void run() {
					mHandler.onClose(code, reason);
				}
			});
		}

		@Override
		public void onError(Exception ex) {
			// Java-WebSocket follows an error with onClose, which reports it.
		}
	}
}
