/*
 * Base for the Robolectric tests. launch() can first give the shadow camera a torch flash mode,
 * then builds and fully sets up the main activity from the package's launcher intent. It keeps the
 * controller and the activity in fields that the helpers and subclasses read. The static helpers
 * read the shadow camera's flash mode, the resource a drawable was made from and a view's solid
 * background colour. waitFor polls a condition while draining the main looper.
 */
package zendelor.plus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches the app as the launcher does and plays the device's part for the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	ActivityController<SuperZendelorActivity> controller;
	SuperZendelorActivity activity;

	SuperZendelorActivity launch(boolean torch) {
		// Supported modes are set to off and torch only when torch is true; launch(false) leaves
		// the shadow camera's defaults.
		if (torch) {
			Camera camera = Camera.open();
			shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
			camera.release();
		}
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("zendelor.plus");
		controller = Robolectric.buildActivity(SuperZendelorActivity.class, launcher).setup();
		return activity = controller.get();
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	static boolean torch() {
		return "torch".equals(Camera.open().getParameters().getFlashMode());
	}

	static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	static int color(View view) {
		// Throws ClassCastException unless the background is a ColorDrawable, so use it only where
		// a plain colour was set.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	float brightness() {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	/** Lets the app's tasks and the main thread run until the condition holds, 3 s at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 150 rounds of a 20 ms sleep give the 3 s limit; the sleep lets background tasks move on,
		// and idle() runs what they posted to the main thread.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}
}
