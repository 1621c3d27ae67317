/*
 * Captures microphone audio on a background thread and hands each block to the activity on the UI
 * thread. doInBackground records 16-bit mono PCM at 8000 Hz into a rotating pool of buffers and
 * publishes progress after every read. onProgressUpdate passes the latest block to process, or
 * turns the light off once chiudi has set the stop flag.
 */
package zendelor.plus;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

public class DiscoTask extends AsyncTask<Void, Void, Void> {

	SuperZendelorActivity caller = null;
	Activity activity = null;
	boolean fine = false;
	short[] buffer;

	public DiscoTask(SuperZendelorActivity caller, Activity activity) {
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

	@Override
	protected Void doInBackground(Void... params) {
		AudioRecord recorder = null;
		int i = 0;
		// Ring of buffers so the UI thread can still read the previous one
		short[][] buffers = new short[256][160];
		try {
			// The recorder buffer is ten times the platform minimum, giving slack when the reads
			// fall behind.
			int N = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, N * 10);
			recorder.startRecording();
			while (!fine) {
				// Each block holds 160 samples, 20 ms at 8000 Hz, and i++ % 256 cycles through the
				// pool.
				buffer = buffers[i++ % buffers.length];
				recorder.read(buffer, 0, buffer.length);
				publishProgress();
			}
		} catch (Throwable x) {
			if (recorder != null) {
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED) recorder.stop();
				recorder.release();
			}
			return null;
		}
		recorder.stop();
		recorder.release();
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		if (fine) {
			caller.turnLightOff();
		} else {
			caller.process(buffer);
		}
	}

}
