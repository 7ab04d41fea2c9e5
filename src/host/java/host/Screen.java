package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The screen of the host: the activities that were opened, in order, and what the top one shows.
 */
public class Screen {
	private static final List<Activity> activities = new ArrayList<Activity>();

	/**
	 * Starts the app from its launcher intent, as Android does after MyApplication is created.
	 */
	public static Activity launch() {
		activities.clear();
		Application app = RuntimeEnvironment.getApplication();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Opens the activity that an intent names, as the system does for startActivity.
	 */
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			activities.add(controller.get());
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The newest opened activity that has not finished.
	 */
	public static Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).isFinishing()) {
				return activities.get(i);
			}
		}
		return null;
	}

	/**
	 * Lets time pass on the main thread, as it does on a device, until the condition holds.
	 */
	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out; the screen shows:\n" + text());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The text that the top activity and the dialog over it show, a line a view.
	 */
	public static String text() {
		StringBuilder text = new StringBuilder();
		Activity activity = top();
		if (activity != null) {
			text.append("[").append(activity.getClass().getSimpleName()).append("]\n");
			collect(activity.getWindow().getDecorView(), text);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("[dialog]\n");
			collect(dialog.getWindow().getDecorView(), text);
		}
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			CharSequence value = textView.length() > 0 ? textView.getText() : textView.getHint();
			if (value != null && value.length() > 0) {
				text.append(value).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}

	/**
	 * The adapter of the given type that a list under the view shows, or null.
	 */
	public static <T extends Adapter> T find(View view, Class<T> type) {
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			if (adapter instanceof WrapperListAdapter) {
				adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
			}
			if (type.isInstance(adapter)) {
				return type.cast(adapter);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T adapter = find(((ViewGroup) view).getChildAt(i), type);
				if (adapter != null) {
					return adapter;
				}
			}
		}
		return null;
	}

	/**
	 * Draws the top activity's window into a PNG file.
	 */
	public static void draw(File file) throws IOException {
		View view = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
