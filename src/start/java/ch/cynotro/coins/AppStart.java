package ch.cynotro.coins;

import static ch.cynotro.coins.Screens.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.Stubs;

/**
 * The start (README): does Android's part as the app's host, under Robolectric. With the stubs
 * running, it creates CoinsApplication and the launcher activity from the manifest, waits for the
 * first load, prints what the main screen shows and writes a PNG of it to target/coins-screen.png.
 * Not part of the test run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Stubs.startOnce();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		TextView status = (TextView) activity.findViewById(R.id.last_update);
		waitFor(() -> !status.getText().toString().equals("Updating..."));
		ListView list = (ListView) activity.findViewById(R.id.list);
		// a moment for the icons and charts of the rows on the screen
		long end = System.currentTimeMillis() + 5000;
		waitFor(() -> list.getChildCount() > 0 && (System.currentTimeMillis() > end
				|| list.getChildAt(0).findViewById(R.id.chart).getVisibility() == View.VISIBLE));

		System.out.println(app.getClass().getSimpleName() + " / " + activity.getClass().getSimpleName());
		System.out.println("status: " + status.getText());
		System.out.println("count: " + ((TextView) activity.findViewById(R.id.count)).getText());
		System.out.println("currency: " + ((TextView) activity.findViewById(R.id.currency)).getText());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println(texts(list.getAdapter().getView(i, null, list)));
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/coins-screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString().replace('\n', ' ');
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (text.length() > 0)
					out.append(out.length() > 0 ? " | " : "").append(text);
			}
		}
		return out.toString();
	}
}
