package bk2010.hardware;

/**
 * A clock counted in cycles since power-up.
 */
public interface TimeSource {
	public long getCycles();
}
