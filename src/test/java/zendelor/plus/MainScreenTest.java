/*
 * Robolectric tests of the main screen. Each test launches the activity, drives it through clicks,
 * the wheel, broadcasts and controller lifecycle calls, and checks the shadow camera's flash mode,
 * drawables, the wake lock, sounds, vibration and started intents. The private fields soundPool,
 * strobeTask and mCamera are read by name, so renaming them in the activity breaks these tests.
 * Strobe work runs off the main thread, so the checks that follow it wait with waitFor instead of
 * asserting right after a click.
 */
package zendelor.plus;

import static android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

public class MainScreenTest extends AppTestCase {

	static final int LEVEL_0 = 1073741830;

	/**
	 * select adds the level to LEVEL_0 to get the wheel position, so select(9) selects position
	 * LEVEL_0 + 9.
	 */
	void select(int level) {
		Gallery wheel = view(R.id.gallery_strobe);
		wheel.setSelection(LEVEL_0 + level);
		// Runs whatever the selection queued on the main thread before the test checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	ShadowSoundPool sounds() {
		return shadowOf(ReflectionHelpers.<SoundPool>getField(activity, "soundPool"));
	}

	long vibration() {
		return shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds();
	}

	boolean strobeEnded() {
		// If no strobe was ever started the field is null, and getStatus throws
		// NullPointerException.
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "strobeTask");
		// An AsyncTask becomes FINISHED only after onPostExecute or onCancelled has run, so
		// waiting on this also waits for those callbacks.
		return task.getStatus() == AsyncTask.Status.FINISHED;
	}

	@Test
	public void switchTurnsTheTorchOnAndOff() throws Exception {
		launch(true);
		Switcher light = view(R.id.light_switch);
		light.performClick();
		waitFor(AppTestCase::torch);
		assertEquals(R.drawable.switchon, resId(light.getDrawable()));
		// While the light is on, the most recently created wake lock must be held; it must be
		// released once the light goes off.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		light.performClick();
		waitFor(this::strobeEnded);
		assertFalse(torch());
		assertEquals(R.drawable.switchoff, resId(light.getDrawable()));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// toggleLight is checked without waitFor, so it must switch the torch before it returns.
		activity.toggleLight(light);
		assertTrue(torch());
		activity.toggleLight(light);
		assertFalse(torch());
	}

	@Test
	public void strobeLevelBlinksTheTorch() throws Exception {
		launch(true);
		// At level 9 the strobe turns the torch on, then off, then on again, as the three
		// successive waits show.
		select(9);
		Switcher light = view(R.id.light_switch);
		light.performClick();
		waitFor(AppTestCase::torch);
		waitFor(() -> !torch());
		waitFor(AppTestCase::torch);
		light.performClick();
		waitFor(this::strobeEnded);
		assertFalse(torch());

		// This task is created but never executed; it only checks how setLevel fills durata, with
		// level 1 giving 1000 and level 9 giving 200.
		StrobeTask task = new StrobeTask(activity, activity);
		task.setLevel(1);
		assertEquals(1000, task.durata);
		task.setLevel(9);
		assertEquals(200, task.durata);
	}

	@Test
	public void wheelSetsTheLevelAndARunningStrobeTakesIt() throws Exception {
		launch(true);
		// Nothing has been played yet, so the later click_off check shows that select(0) is what
		// played it.
		assertFalse(sounds().wasResourcePlayed(R.raw.click_off));
		select(3);
		assertEquals("3", ((TextView) view(R.id.strobeNumber)).getText());
		assertTrue(sounds().wasResourcePlayed(R.raw.adjustment_move));
		// With sound on, moving the wheel also vibrates for 25 ms.
		assertEquals(25, vibration());
		Gallery wheel = view(R.id.gallery_strobe);
		// The adapter's image for position 3 is strobe_1 while the light is off and strobe_2 once
		// the strobe runs.
		View item = activity.imageAdapter.getView(3, null, wheel);
		assertEquals(R.drawable.strobe_1, resId(((ImageView) item).getDrawable()));

		select(0);
		assertTrue(sounds().wasResourcePlayed(R.raw.click_off));
		Switcher light = view(R.id.light_switch);
		light.performClick();
		waitFor(AppTestCase::torch);
		item = activity.imageAdapter.getView(3, null, wheel);
		assertEquals(R.drawable.strobe_2, resId(((ImageView) item).getDrawable()));
		// Changing to level 9 while the strobe runs makes the torch blink, so the running task
		// picks up the new level.
		select(9);
		waitFor(() -> !torch());
		light.performClick();
		waitFor(this::strobeEnded);
	}

	@Test
	public void ledButtonSwitchesToTheWhiteScreen() throws Exception {
		launch(true);
		Switcher light = view(R.id.light_switch);
		ImageButton led = view(R.id.ledBtn);
		light.performClick();
		waitFor(AppTestCase::torch);
		// With the torch lit, the LED button switches to screen mode: its icon becomes
		// screen_button_on, and the running strobe ends with the torch out.
		led.performClick();
		assertEquals(R.drawable.screen_button_on, resId(led.getDrawable()));
		waitFor(this::strobeEnded);
		assertFalse(torch());

		// In screen mode the switch shows the white panel at full brightness instead of lighting
		// the torch.
		light.performClick();
		View panel = view(R.id.panelZendelor2);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(1.0f, brightness(), 0);
		// The close button hides the panel, shows the main frame again, drops the brightness
		// override and ends the strobe.
		view(R.id.bottoneChiudi).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, view(R.id.framePrincipale).getVisibility());
		assertEquals(BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
		waitFor(this::strobeEnded);
		assertFalse(torch());

		// A second press goes back to LED mode.
		led.performClick();
		assertEquals(R.drawable.led_button_on, resId(led.getDrawable()));
	}

	@Test
	public void withoutTorchTheScreenStrobesWhiteAndDark() throws Exception {
		launch(false);
		// Without a torch mode, the LED and shake buttons are hidden and the tutorial shows its
		// no-LED image.
		assertEquals(View.GONE, view(R.id.ledBtn).getVisibility());
		assertEquals(View.GONE, view(R.id.ShakeBtn).getVisibility());
		ImageView tutorial = view(R.id.torch_tutorial);
		assertEquals(R.drawable.torch_tutorialnoled, resId(tutorial.getDrawable()));
		select(9);
		view(R.id.light_switch).performClick();
		View panel = view(R.id.panelZendelor2);
		// The strobe paints the panel background opaque white and then opaque black; color() needs
		// a ColorDrawable background.
		waitFor(() -> color(panel) == 0xffffffff);
		waitFor(() -> color(panel) == 0xff000000);
		view(R.id.bottoneChiudi).performClick();
		waitFor(this::strobeEnded);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void soundChoiceIsRememberedAcrossLaunches() throws Exception {
		launch(false);
		Button sound = view(R.id.soundBtn);
		sound.performClick();
		assertEquals(R.drawable.soundoff, resId(sound.getCompoundDrawables()[1]));
		// Right after the click, caricaPreferenze already reports sound off.
		assertFalse(Utility.caricaPreferenze(activity).isSoundON());
		// Clears the vibration recorded so far, so that the 0 below shows the wheel did not
		// vibrate.
		ShadowVibrator.reset();
		select(3);
		assertFalse(sounds().wasResourcePlayed(R.raw.adjustment_move));
		assertEquals(0, vibration());

		// A second launch builds a new activity, and its sound icon shows the choice kept from the
		// first.
		launch(false);
		sound = view(R.id.soundBtn);
		assertEquals(R.drawable.soundoff, resId(sound.getCompoundDrawables()[1]));
		sound.performClick();
		assertEquals(R.drawable.soundon, resId(sound.getCompoundDrawables()[1]));
		assertTrue(sounds().wasResourcePlayed(R.raw.button_press));
	}

	@Test
	public void missingOrUnreadablePreferencesGiveTheDefaults() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Before any preferences file is written, sound is on.
		assertTrue(Utility.caricaPreferenze(context).isSoundON());
		// A preferenze.dat holding arbitrary bytes must give the defaults too, with no exception.
		try (OutputStream out = context.openFileOutput("preferenze.dat", Context.MODE_PRIVATE)) {
			out.write("not a Preferenze".getBytes());
		}
		assertTrue(Utility.caricaPreferenze(context).isSoundON());
	}

	@Test
	public void batteryShowsItsPercentageAndBand() {
		launch(false);
		TextView battery = view(R.id.battery);
		// Each case is level, scale and expected background; the text is level*100/scale with
		// integer division, so 45 of 50 gives 90% and battery_2, 91 gives battery_1, 50 gives
		// battery_3 and 25 gives battery_4.
		int[][] cases = { {91, 100, R.drawable.battery_1}, {45, 50, R.drawable.battery_2},
				{51, 100, R.drawable.battery_2}, {50, 100, R.drawable.battery_3},
				{26, 100, R.drawable.battery_3}, {25, 100, R.drawable.battery_4} };
		for (int[] c : cases) {
			activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra("level", c[0]).putExtra("scale", c[1]));
			// Delivers the broadcast to the activity's receiver before the text is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[0] * 100 / c[1] + "%", battery.getText().toString());
			assertEquals(c[2], resId(battery.getBackground()));
		}
	}

	@Test
	public void commentDialogOpensTheMarketOrAnEmail() {
		launch(false);
		view(R.id.commentBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.leaveCommentBtn).performClick();
		// Each choice closes the dialog and starts one activity.
		assertFalse(dialog.isShowing());
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=zendelor.plus", market.getDataString());

		view(R.id.commentBtn).performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.sendEmailBtn).performClick();
		assertFalse(dialog.isShowing());
		// The email goes through a chooser whose EXTRA_INTENT is an ACTION_SEND of type
		// message/rfc822 with the support address, the subject and the text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { Costanti.SUPPORT_EMAIL }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(activity.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.email_text), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backStopsTheStrobeAndLeaves() throws Exception {
		launch(true);
		view(R.id.light_switch).performClick();
		waitFor(AppTestCase::torch);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Leaving must unregister every receiver, including the battery one.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		// The strobe ends on its own thread after back, hence the wait before checking the torch.
		waitFor(this::strobeEnded);
		assertFalse(torch());
	}

	@Test
	public void pauseTurnsTheLightOffAndResumeBringsItBack() throws Exception {
		launch(true);
		Switcher light = view(R.id.light_switch);
		light.performClick();
		waitFor(AppTestCase::torch);
		// The brightness while lit is kept so that resume can be checked to restore the same
		// value.
		float lit = brightness();
		controller.pause();
		// Pause puts the torch out and drops the brightness override at once, with no wait.
		assertFalse(torch());
		assertEquals(BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
		controller.resume();
		assertTrue(torch());
		assertEquals(lit, brightness(), 0);
		light.performClick();
		waitFor(this::strobeEnded);
	}

	@Test
	public void stopReleasesTheCameraAndStartOpensItAgain() {
		launch(true);
		Camera first = ReflectionHelpers.getField(activity, "mCamera");
		// Stop must release the camera; restart must open a camera again and start its preview.
		controller.pause().stop();
		assertTrue(shadowOf(first).isReleased());
		controller.restart();
		// mCamera is read again after restart rather than reusing first.
		Camera second = ReflectionHelpers.getField(activity, "mCamera");
		assertTrue(shadowOf(second).isPreviewing());
	}

	@Test
	public void previewSurfaceGoesToTheCameraOrEndsTheApp() {
		launch(true);
		FakeSurfaceHolder holder = shadowOf((SurfaceView) view(R.id.surfaceview)).getFakeSurfaceHolder();
		// Each registered callback is called by hand with the fake holder.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		// The camera's preview display must be that same holder object.
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		assertFalse(activity.isFinishing());

		// After stop the camera is released, so a new surface must bring the error_led toast and
		// finish the activity.
		controller.pause().stop();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		assertEquals(activity.getString(R.string.error_led), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adBannerRetriesThreeTimesAndTheTrackerHearsTheApp() {
		launch(false);
		LinearLayout ads = view(R.id.adLayout);
		assertTrue(ads.getChildAt(0) instanceof MoPubView);
		// Runs the banner's posted no-fill answers and the reloads they trigger; numRetry must end
		// at 4 once the retries stop.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, activity.numRetry);

		// The colour button is pressed so that the tracker logs exactly one event, Bulb.
		view(R.id.colorBtn).performClick();
		controller.pause().stop().destroy();
		String log = "";
		// The tracker logs each call under this tag; the expected text fixes the order start, page
		// view, event, stop, with nothing else in between.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker"))
			log += item.msg + "\n";
		assertEquals("start " + Costanti.ANALYTICS_ID + "\npage /SuperZendelorActivity\n"
				+ "event SuperZendelorActivity/Bulb\nstop\n", log);
	}
}
