/*
 * Stand-in for the Nokia Sound API's Sound, which no registry serves; there is no sound device
 * here, so nothing is heard, and the type of the data is not needed. play marks it playing; stop,
 * or the end of a play after the data's length at 8,000 bytes a second, marks it stopped and tells
 * the listener with state 1.
 */
package com.nokia.mid.sound;

public class Sound {

	private byte[] data;
	private SoundListener listener;
	/** Counts the plays, so that a play that was stopped or replaced does not end a later one. */
	private int plays;
	private boolean playing;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void play(int loop) {
		final long millis = data.length / 8;
		final int play;
		synchronized (this) {
			play = ++plays;
			playing = true;
		}
		new Thread() {
			public void run() {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
				}
				end(play);
			}
		}.start();
	}

	public void stop() {
		end(plays);
	}

	public void release() {
		stop();
		data = null;
	}

	private void end(int play) {
		synchronized (this) {
			if (play != plays || !playing)
				return;
			playing = false;
		}
		if (listener != null)
			listener.soundStateChanged(this, 1);
	}
}
