// Stand-in for Nokia's sound API (com.nokia.mid.sound.Sound), which no registry serves.
// The phone's speaker is a device: this makes no sound and keeps only its state.
package com.nokia.mid.sound;

public class Sound {

	public static final int	FORMAT_TONE		= 1;
	public static final int	SOUND_PLAYING	= 0;
	public static final int	SOUND_STOPPED	= 1;

	private int				state			= SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	/**
	 * Gain is ignored, unlike Nokia's.
	 */
	public void setGain(int gain) {
	}

	public void play(int loop) {
		// No speaker: nothing plays, and the sound stays stopped
	}

	public int getState() {
		return state;
	}
}
