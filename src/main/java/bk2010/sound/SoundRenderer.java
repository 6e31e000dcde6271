package bk2010.sound;

import bk2010.hardware.TimeSource;

/**
 * Mixes speaker/tape out, Covox and synth into 48 kHz samples, each at its own CPU cycle time.
 */
public final class SoundRenderer {
	private StreamOutput out;
	private TimeSource cpu;
	private float cps;				// cycles per sample
	private double t;				// cycle time of the next sample
	private byte[] buf = new byte[4 * 960];
	private int n;					// samples rendered ahead
	private int spk, cov;			// levels 0..255
	private SoundProvider synth;
	private boolean filter;
	private float f;				// low-pass state

	public SoundRenderer(StreamOutput out, TimeSource cpu, float cyclesPerSample) {
		this.out = out;
		this.cpu = cpu;
		cps = cyclesPerSample;
		t = cpu.getCycles();
	}

	public void setFilterEnable(boolean on) {
		filter = on;
	}

	public void setSynth(SoundProvider synth) {
		this.synth = synth;
	}

	public void setSpeakerLevel(int level) {
		render(cpu.getCycles());
		spk = level;
	}

	public void setCovoxLevel(int level) {
		render(cpu.getCycles());
		cov = level;
	}

	// renders the samples timed up to cycle c with the current levels; those past buf are lost
	private void render(double c) {
		for(; t <= c; t += cps) {
			// speaker 0..127, Covox 0..63, synth 0..64: never above 255
			int s = (2 * spk + cov + (synth == null ? 0 : synth.nextSample() / 48)) >> 2;
			if(filter) s = Math.round(f += (s - f) * .5f);
			if(n < buf.length) buf[n++] = (byte)s;
		}
	}

	/** Writes one 20 ms frame (960 samples). */
	public void push() {
		while(n < 960) render(t);
		out.write(buf, 960);
		n -= 960;
		System.arraycopy(buf, 960, buf, 0, n);
	}
}
