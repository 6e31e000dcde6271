package bk2010.sound;

/**
 * No audio line can be had.
 */
@SuppressWarnings("serial")
public class NoSoundException extends Exception {
	public NoSoundException(Throwable cause) {
		super(cause);
	}
}
