/*
 * An image view holding a two-position switch: a click offers the opposite position to the
 * listener, and the position changes only when the listener returns true, while setSwitch sets it
 * directly.
 */
package zendelor.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The light switch. true is the rest position (up), false is down. A tap asks the listener for the
 * other position, and the switch takes it only when the listener returns true.
 */
public class Switcher extends ImageView {

	public interface OnSwitchListener {
		boolean onSwitchChanged(Switcher source, boolean state);
	}

	private boolean state = true;
	private OnSwitchListener listener;

	public Switcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { tryToSetSwitch(!state); }
		});
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the position without asking the listener and without changing the image.
	 */
	public void setSwitch(boolean state) {
		this.state = state;
	}

	public void tryToSetSwitch(boolean state) {
		// The listener is asked only when the requested position differs from the current one, so
		// repeating the current position does nothing.
		if (this.state != state && listener.onSwitchChanged(this, state))
			this.state = state;
	}
}
