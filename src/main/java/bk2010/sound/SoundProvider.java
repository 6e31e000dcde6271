package bk2010.sound;

/**
 * A generator that gives one sample at a time.
 */
public interface SoundProvider {
	public int nextSample();
}
