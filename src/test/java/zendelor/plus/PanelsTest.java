/*
 * Robolectric tests of the full-screen panels opened from the main screen. The bulb panel is
 * driven by drags sent to activity.onTouchEvent. The disco panel is fed microphone samples through
 * a Robolectric audio source, or directly through process(). The shake panel is fed accelerometer
 * readings through the shadow sensor manager. Most tests end by closing the panel and checking,
 * through assertMainScreenIsBack, that the main frame, the brightness and the torch are back to
 * rest.
 */
package zendelor.plus;

import static android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

public class PanelsTest extends AppTestCase {

	/** A finger drag on the screen, from one point to another. */
	void drag(float fromX, float fromY, float toX, float toY) {
		// All three events share the down time t, and their event times step by 10 ms.
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		// The activity sees only down, one move and up, so a whole drag arrives in a single move.
		activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	void assertMainScreenIsBack(View panel) {
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, view(R.id.framePrincipale).getVisibility());
		assertEquals(BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
		assertFalse(torch());
	}

	@Test
	public void bulbTakesItsColourAndBrightnessFromDrags() {
		launch(true);
		view(R.id.colorBtn).performClick();
		View bulb = view(R.id.bulbFrame);
		assertEquals(View.VISIBLE, bulb.getVisibility());
		assertEquals(View.GONE, view(R.id.framePrincipale).getVisibility());
		View tutorial = view(R.id.bulb_tutorial);
		tutorial.performClick();
		assertEquals(View.GONE, tutorial.getVisibility());

		// A rightward drag of 1500 pixels at y 200, from x 10 to 1510, gives the colour rgb(0, 45,
		// 210).
		drag(10, 200, 1510, 200);
		assertEquals(Color.rgb(0, 45, 210), color(bulb));
		// A 150-pixel upward drag sets brightness to 0.5 without yet showing the light image.
		drag(100, 300, 100, 150);
		assertEquals(0.5f, brightness(), 1e-6);
		assertEquals(View.GONE, view(R.id.bulbLight).getVisibility());

		view(R.id.bottoneChiudiBulb).performClick();
		assertMainScreenIsBack(bulb);
	}

	@Test
	public void bulbLightFadesInFromFourAndBrightnessStaysInRange() {
		launch(true);
		view(R.id.colorBtn).performClick();
		ImageView light = view(R.id.bulbLight);
		// A 300-pixel upward drag gives brightness 0.7 and shows the light at alpha 63; a
		// 390-pixel drag then stops at the upper limit, 1.0 and alpha 255.
		drag(100, 400, 100, 100);
		assertEquals(View.VISIBLE, light.getVisibility());
		assertEquals(63, light.getImageAlpha());
		assertEquals(0.7f, brightness(), 1e-6);
		drag(100, 400, 100, 10);
		assertEquals(255, light.getImageAlpha());
		assertEquals(1.0f, brightness(), 1e-6);
		// Two 440-pixel downward drags reach the lower limit of 0.3 and hide the light image
		// again.
		drag(100, 10, 100, 450);
		drag(100, 10, 100, 450);
		assertEquals(View.GONE, light.getVisibility());
		assertEquals(0.3f, brightness(), 1e-6);
		// A 190-pixel leftward drag changes the colour to pure green.
		drag(200, 200, 10, 200);
		assertEquals(Color.rgb(0, 255, 0), color(view(R.id.bulbFrame)));

		// Back closes the bulb panel and returns to the main frame instead of leaving the app.
		activity.onBackPressed();
		assertEquals(View.GONE, view(R.id.bulbFrame).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.framePrincipale).getVisibility());
	}

	/**
	 * The sample value the fake microphone returns; volatile because the recording task reads it
	 * on its own thread while the test writes it.
	 */
	volatile short loudness;

	@Test
	public void discoLightsUpWithLoudSound() throws Exception {
		// Every read fills the requested range with the current loudness and sleeps 20 ms, which
		// paces the task's loop.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
				Arrays.fill(buffer, offset, offset + size, loudness);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		launch(true);
		view(R.id.discoBtn).performClick();
		View disco = view(R.id.panelDisco);
		assertEquals(View.VISIBLE, disco.getVisibility());
		// Opening disco sets full brightness at once.
		assertEquals(1.0f, brightness(), 0);
		loudness = 1000;
		waitFor(AppTestCase::torch);
		// A loud sound also colours the panel away from black.
		assertNotEquals(Color.BLACK, color(disco));
		loudness = 0;
		waitFor(() -> !torch());
		loudness = 1000;
		waitFor(AppTestCase::torch);

		view(R.id.bottoneChiudiDisco).performClick();
		// Closing the panel only asks the task to stop, so the test waits for it to finish.
		waitFor(() -> activity.discoTask.getStatus() == AsyncTask.Status.FINISHED);
		assertMainScreenIsBack(disco);
	}

	/** A microphone that cannot be opened, as without its permission: the recorder stays uninitialised. */
	@Implements(AudioRecord.class)
	public static class RefusedMicrophone {
		/**
		 * A positive minimum size, so a buffer size taken from getMinBufferSize stays valid.
		 */
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			return 640;
		}

		/**
		 * Returning ERROR leaves the recorder in STATE_UNINITIALIZED, and startRecording then
		 * throws IllegalStateException.
		 */
		@Implementation
		protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int format, int bufferSize, int[] session, Parcel source, long nativeRecord,
				int maxHistory, int flags) {
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = RefusedMicrophone.class)
	public void discoEndsQuietlyWhenTheMicrophoneIsRefused() throws Exception {
		launch(true);
		view(R.id.discoBtn).performClick();
		waitFor(() -> activity.discoTask.getStatus() == AsyncTask.Status.FINISHED);
		// A task whose work throws ends cancelled here, and on a device takes the app down.
		assertFalse(activity.discoTask.isCancelled());
		view(R.id.bottoneChiudiDisco).performClick();
		assertMainScreenIsBack(view(R.id.panelDisco));
	}

	@Test
	public void discoNeedsMoreThanAThirdOfTheSamplesAboveTheSliderThreshold() {
		launch(true);
		// 54 of 160 samples at 451 is more than a third (53.3), so the torch lights; zeroing the
		// 54th leaves 53, and it goes out.
		short[] buffer = new short[160];
		Arrays.fill(buffer, 0, 54, (short) 451);
		activity.process(buffer);
		assertTrue(torch());
		buffer[53] = 0;
		activity.process(buffer);
		assertFalse(torch());
		((SeekBar) view(R.id.seekDisco)).setProgress(100);
		// With the slider at 100, samples of 300 do not count and samples of 301 do, so a sample
		// must be above 300.
		Arrays.fill(buffer, 0, 54, (short) 300);
		activity.process(buffer);
		assertFalse(torch());
		Arrays.fill(buffer, 0, 54, (short) 301);
		activity.process(buffer);
		assertTrue(torch());
	}

	/**
	 * openShake must register this sensor with the shadow manager before the panel asks for an
	 * accelerometer.
	 */
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	void openShake() {
		shadowOf(activity.getSystemService(SensorManager.class)).addSensor(accelerometer);
		view(R.id.ShakeBtn).performClick();
	}

	void tilt(float x) {
		// Delivers a reading with only x set to every listener that is registered.
		shadowOf(activity.getSystemService(SensorManager.class)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, 0, 0 }).build());
	}

	@Test
	public void shakeTogglesTheTorch() throws Exception {
		launch(true);
		openShake();
		View panel = view(R.id.panelShake);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(((AnimationDrawable) view(R.id.shakexml).getBackground()).isRunning());
		// A reading at 0 and, 110 ms later, one at 100 toggles the torch on and vibrates for 100
		// ms.
		tilt(0);
		Thread.sleep(110);
		tilt(100);
		assertTrue(torch());
		assertEquals(100, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
		controller.pause();
		// Pause unregisters the sensor listener, and resume registers it again.
		assertTrue(shadowOf(activity.getSystemService(SensorManager.class)).getListeners().isEmpty());
		controller.resume();
		assertFalse(shadowOf(activity.getSystemService(SensorManager.class)).getListeners().isEmpty());

		view(R.id.bottoneChiudiShake).performClick();
		assertMainScreenIsBack(panel);
		assertTrue(shadowOf(activity.getSystemService(SensorManager.class)).getListeners().isEmpty());
	}

	@Test
	public void shakeReadingsAndTogglesAreSpacedAndFollowTheSlider() throws Exception {
		launch(true);
		openShake();
		tilt(0);
		// The second reading comes with no pause after the first, so it is ignored and the torch
		// stays off.
		tilt(100);
		assertFalse(torch());
		((SeekBar) view(R.id.seekShake)).setProgress(0);
		Thread.sleep(110);
		// With the slider at 0, a change to 30 toggles nothing, while the change of 100 from 30 to
		// 130 does.
		tilt(30);
		assertFalse(torch());
		Thread.sleep(110);
		tilt(130);
		assertTrue(torch());
		Thread.sleep(110);
		// This reading 110 ms after the toggle still leaves the torch on, so toggles need a longer
		// gap than readings.
		tilt(0);
		assertTrue(torch());
		activity.onBackPressed();
		assertMainScreenIsBack(view(R.id.panelShake));
	}

	@Test
	public void closingShakeInScreenModePutsTheTorchOut() throws Exception {
		launch(true);
		// Screen mode is chosen before shake, yet shake still lights the torch, and closing the
		// panel must put it out.
		view(R.id.ledBtn).performClick();
		openShake();
		tilt(0);
		Thread.sleep(110);
		tilt(100);
		assertTrue(torch());
		view(R.id.bottoneChiudiShake).performClick();
		assertMainScreenIsBack(view(R.id.panelShake));
	}
}
