package bk2010.hardware;

/**
 * A clock running at a whole multiple of another one; e.g. the CPU's 3 MHz times 4 gives 12 MHz.
 */
public final class TimeScaler implements TimeSource {
	private TimeSource source;
	private int factor;

	public TimeScaler(TimeSource source, int factor) {
		this.source = source;
		this.factor = factor;
	}

	@Override
	public long getCycles() {
		return source.getCycles() * factor;
	}
}
