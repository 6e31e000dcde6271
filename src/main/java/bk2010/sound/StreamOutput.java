package bk2010.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * 48 kHz 8-bit unsigned mono line of the default mixer; its play position is the pacing clock.
 */
public final class StreamOutput {
	private SourceDataLine line;
	private WaveWriter ww;

	public StreamOutput() throws NoSoundException {
		try {
			line = AudioSystem.getSourceDataLine(new AudioFormat(48000, 8, 1, false, false));
			line.open(line.getFormat(), 9600);		// 200 ms
			line.start();
		} catch(Exception e) {
			throw new NoSoundException(e);
		}
	}

	/** Milliseconds of sound played so far. */
	public long timeMillis() {
		return line.getLongFramePosition() / 48;
	}

	/** Every sample written from now on also goes to ww. */
	public void setWaveWriter(WaveWriter ww) {
		this.ww = ww;
	}

	// blocks while the line's buffer is full
	void write(byte[] buf, int n) {
		line.write(buf, 0, n);
		if(ww != null) ww.write(buf, n);
	}
}
