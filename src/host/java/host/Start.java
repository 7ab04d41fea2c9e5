package host;

import android.app.Activity;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import ru.pelberia.chat.MyArrayAdapter;
import ru.pelberia.chat.R;

/**
 * Starts the app as Android does: MyApplication, then MainActivity from its launcher intent. With
 * -Dlogin and -Dpassword it signs in through the app's sign-in screen. It prints the text on the
 * screen and draws it to target/screen.png.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Activity main = Screen.launch();
		Screen.waitFor(() -> Screen.top() != main, 30000);
		String login = System.getProperty("login", "");
		if (login.length() > 0) {
			Activity signIn = Screen.top();
			((EditText) signIn.findViewById(R.id.user_id)).setText(login);
			((EditText) signIn.findViewById(R.id.password)).setText(System.getProperty("password", ""));
			signIn.findViewById(R.id.auth_submit_button).performClick();
			Screen.waitFor(() -> Screen.top() == main && chatShown(main), 30000);
		}
		System.out.println("----- screen -----\n" + Screen.text() + "------------------");
		File png = new File("target/screen.png");
		Screen.draw(png);
		System.out.println("Drawn to " + png.getAbsolutePath());
	}

	private static boolean chatShown(Activity main) {
		MyArrayAdapter chat = Screen.find(main.getWindow().getDecorView(), MyArrayAdapter.class);
		return chat != null && chat.getCount() > 0;
	}
}
