package ph.gov.sydetec.nsdvsavr.acrlookup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as a device's launcher would, and prints what the main
 * screen shows. Run it by name: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		System.out.println("Started " + launch.getComponent().getClassName() + ": " + main.getTitle());
		print(main.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	private static void print(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + " [" + text.getText() + "]"
					+ (text.getHint() != null ? " hint: " + text.getHint() : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
