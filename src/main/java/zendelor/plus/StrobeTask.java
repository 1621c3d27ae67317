/*
 * Drives a strobe or steady light from a background loop that sleeps, then publishes progress.
 * onProgressUpdate, on the UI thread, toggles the light, holds it on for level 0, or turns it off
 * after chiudi.
 */
package zendelor.plus;

import android.app.Activity;
import android.os.AsyncTask;

public class StrobeTask extends AsyncTask<Void, Void, Void> {

	SuperZendelorActivity caller = null;
	Activity activity = null;
	boolean fine = false;
	int durata = 0;
	boolean primoRun = true;

	public StrobeTask(SuperZendelorActivity caller, Activity activity) {
		super();
		this.caller = caller;
		this.activity = activity;
	}

	public void chiudi() {
		fine = true;
	}

	public void apri() {
		fine = false;
	}

	/**
	 * Maps a level to a blink period: level 1 gives 1000 ms, level 10 gives 100 ms, and level 0
	 * gives 0, meaning steady.
	 */
	public void setLevel(int level) {
		if (level == 0)
			durata = 0;
		else
			durata = (11 - level) * 100;
	}

	@Override
	protected Void doInBackground(Void... params) {
		while (!fine) {
			// In steady mode the first pass publishes at once, and later passes re-assert the
			// light every second.
			if (durata == 0) {
				if (primoRun)
					primoRun = false;
				else
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
			} else
				try {
					Thread.sleep(durata);
				} catch (InterruptedException e) {
				}
			publishProgress();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		if (fine) {
			caller.turnLightOff();
		} else {
			// Level 0 means steady light, otherwise blink
			if (durata == 0) {
				caller.turnLightOn();
			} else
				caller.toggleLight();
		}
	}

}
