/*
 * Serializable user settings, read and written as a whole object by Utility. The defaults are
 * sound and vibration on, light off and panel 0.
 */
package zendelor.plus;

import java.io.Serializable;

public class Preferenze implements Serializable {

	/**
	 * A fixed serialVersionUID keeps saved files readable after compatible changes to this class.
	 */
	private static final long serialVersionUID = 2590991941014009674L;
	private boolean soundON = true;
	private boolean vibrationOn = true;
	private boolean lightOn = false;
	private int lastPanel = 0;
	
	public int getLastPanel() {
		return lastPanel;
	}

	public void setLastPanel(int lastPanel) {
		this.lastPanel = lastPanel;
	}

	public boolean isLightOn() {
		return lightOn;
	}

	public void setLightOn(boolean lightOn) {
		this.lightOn = lightOn;
	}


	public Preferenze() {
		super();
	}

	public boolean isVibrationOn() {
		return vibrationOn;
	}

	public void setVibrationOn(boolean vibrationOn) {
		this.vibrationOn = vibrationOn;
	}

	public boolean isSoundON() {
		return soundON;
	}

	public void setSoundON(boolean soundON) {
		this.soundON = soundON;
	}

}
