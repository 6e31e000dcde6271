/*
 * Emulates the AY-3-8910 sound chip. setRegIndex and then writeReg update the tone, noise and
 * envelope state. nextSample runs the chip for a whole number of cycles and returns their scaled
 * average mix. The generators advance once per 16 cycles, and the mixer register gates each
 * channel before the volume table scales it.
 */
package bk2010.sound;

import java.util.Arrays;

/**
 * AY-3-8910 sound generator
 */
public final class AY8910 implements SoundProvider {
	// parameters
	private double cps;			// cycles per sample
	private double recCps;

	// various counters
	private int cycles = 0;
	private int keep = 0;		// keep fraction from rate adjustment

	// chip registers
	private int[] ayRegs = new int[16];
	private int selectedReg = -1;					// no register selected yet

	// hardwired params: volume amplitudes
	private static final int[] vol = { 0, 836, 1212, 1773, 2619, 3875,
		5397, 8823, 10392, 16706, 23339, 29292,
		36969, 46421, 55195, 65535 };

	// tone generators (3 channels)
	private int[] tones = new int[3];
	private int[] toneCntrs = new int[3];
	private int[] toneToggles = new int[3];   // 0 or -1, used as a mask

	// volume envelope
	private int envelopePeriod;               // 16 bits actually
	private int envelopeCntr;
	private int envelope;                     // 4 bits
	private int negEnvelope;                  // 4 bits
	private boolean sustain;

	// noise generator
	// shift register fed back through bits 16 and 13
	private int noiseSR = 0xffff;
	private int noisePeriod;
	private int noiseCntr;

	// various results
	private int mix;

	// constructor
	public AY8910(float cyclesPerSample) {
		// Rounding gives an integer cycle count per sample, and recCps turns the summed mix into
		// an average.
		cps = Math.round(cyclesPerSample);
		recCps = 1/cps;
		Arrays.fill(toneToggles,0);
	}

	// advance the noise shift register by one step
	private void updateNoise() {
		if ((noiseSR&1) != 0) noiseSR ^= 0x12000;
		noiseSR >>= 1;
	}

	// call me to process single cycle
	public void nextCycle() {
		int oldcycles = cycles++;		// update
		// Bit 4 of changed is set only when the old count ends in four one bits, as in 15 to 16,
		// so the generators tick once every 16 cycles.
		int changed = oldcycles^cycles;
		if ((changed&16) != 0) {
			for (int i = 0; i < 3; i++) {
				// single tone generator tick
				int tmp = toneCntrs[i]-1;
				if (tmp <= 0) {
					tmp = tones[i];
					// The toggle flips the mask between 0 and -1, which gives a square wave; a
					// period of 0 or 1 flips it on every tick.
					toneToggles[i] = ~toneToggles[i];
				}
				toneCntrs[i] = tmp;
			}
			// noise
			noiseCntr--;
			if (noiseCntr <= 0) {
				noiseCntr = noisePeriod;
				updateNoise();
			}
			// envelope
			if ((changed&16) != 0) {
				envelopeCntr--;
				if (envelopeCntr <= 0) {
					envelopeCntr = envelopePeriod;
					if (!sustain) {
						// When the level wraps to 0, the shape bits decide what follows; for
						// example, shape 0xB falls from 15 to 0, then alternate and hold each flip
						// negEnvelope and sustain holds the output at 15.
						envelope = ++envelope&15;
						if (envelope == 0) {
							int shape = ayRegs[REG_ENV_SHAPE];
							if ((shape&ENV_CONTINUE) == 0) {
								// continue==0?
								sustain = true;
								negEnvelope = 0;
							} else {
								// continue!=0
								if ((shape&ENV_ALTERNATE) != 0) negEnvelope ^= 15;
								if ((shape&ENV_HOLD) != 0) { sustain = true; negEnvelope ^= 15; }
							}
						}
					}
				}
			}
			// mix
			mix = 0;
			for (int chan = 0; chan < 3; chan++) {
				// -1 means the channel is always on; an enabled tone replaces this with its mask,
				// and enabled noise forces 0 while the noise bit is 0.
				int isOn = -1;
				if ((ayRegs[REG_MIXER]&(1 << chan)) == 0)
					isOn = toneToggles[chan];
				if ((ayRegs[REG_MIXER]&(8 << chan)) == 0) {
					if ((noiseSR&1) == 0) isOn = 0;
				}
				int amp = ayRegs[REG_AMP_A + chan];
				if ((amp&0x10) == 0) amp &= 15; else amp = envelope ^ negEnvelope;
				mix += vol[amp]&isOn;
			}
		}
	}

	@Override
	public int nextSample() {
		int acc = 0;
		for (int i = 0; i < cps; i++) {
			nextCycle();
			acc += mix;
		}
		// Scales the average by 16, keeps the low byte as a fraction carried to the next sample
		// and returns the rest shifted down by 8; for example, a constant 65535 gives 0xFFFF0,
		// which returns 4095 and carries 0xF0.
		acc = keep+(int)(acc*16*recCps);
		keep = acc&0xff;
		return acc >> 8;
	}

	public void setRegIndex(int reg) {
		selectedReg = reg;
	}

	// process writes to all registers (store and set relevant variables)
	public void writeReg(byte data) {
		// Writes made before any register is selected, or to an index outside 0-15, are ignored;
		// registers 14 and 15 are only stored.
		if (selectedReg >= 0 && selectedReg < 16) {
			ayRegs[selectedReg] = data&255;
			// Rebuilds all three 12-bit periods; for example, fine 0x34 with coarse 0x12 gives
			// 0x1234, masked to 0x234.
			if (selectedReg >= REG_A_FINE && selectedReg <= REG_C_COARSE) {
				// tone
				for (int i = 0; i < 3; i++)
					tones[i] = (ayRegs[REG_A_FINE + 2*i]|(ayRegs[REG_A_COARSE + 2*i] << 8))&0xfff;
			} else if (selectedReg == REG_ENV_COARSE || selectedReg == REG_ENV_FINE) {
				// env
				envelopePeriod = (ayRegs[REG_ENV_FINE]|(ayRegs[REG_ENV_COARSE] << 8));
			} else if (selectedReg == REG_NOISE) {
				// noise
				data = (byte)(data&0x1f);
				// Doubling means a value n updates the noise every 2n ticks, and 0 updates it on
				// every tick.
				noisePeriod = data<<1;
			} else if (selectedReg == REG_ENV_SHAPE) {
				// env shape; restart
				envelope = 0;
				// Restarts the envelope: with the attack bit set it rises from 0, and with it
				// clear it falls from 15.
				if ((data&ENV_ATTACK) == 0) negEnvelope = 15;
				else negEnvelope = 0;
				sustain = false;
				envelopeCntr = envelopePeriod;
			}
		}
	}

	// test main
	public static void main(String[] args) {
		// Replays the envelope rules of nextCycle without timing and prints 32 hex levels for each
		// shape.
		for (int shape = 0; shape < 16; shape++) {
			System.out.print(Integer.toHexString(shape) + ": ");
			int envelope = 0;
			int negEnvelope;
			if ((shape&ENV_ATTACK) == 0) negEnvelope = 15; else negEnvelope = 0;
			boolean sustain = false;
			for (int i = 0; i < 32; i++) {
				System.out.print(Integer.toHexString(envelope ^ negEnvelope));
				System.out.append(' ');
				if (sustain) continue;
				envelope++;
				if ((envelope &= 15) == 0) {
					// loop is over
					if ((shape&ENV_CONTINUE) == 0) {
						// no continue: sustain
						sustain = true;
						negEnvelope = 0;
					} else {
						if ((shape&ENV_ALTERNATE) != 0) negEnvelope ^= 15;
						if ((shape&ENV_HOLD) != 0) { sustain = true; negEnvelope ^= 15; }
					}
				}
			}
			System.out.println();
		}
	}
	
	// define register constants
	protected static final int REG_A_FINE = 0;
	protected static final int REG_A_COARSE = 1;
	protected static final int REG_B_FINE = 2;
	protected static final int REG_B_COARSE = 3;
	protected static final int REG_C_FINE = 4;
	protected static final int REG_C_COARSE = 5;
	protected static final int REG_NOISE = 6;
	protected static final int REG_MIXER = 7;
	protected static final int REG_AMP_A = 8;
	protected static final int REG_AMP_B = 9;
	protected static final int REG_AMP_C = 10;
	protected static final int REG_ENV_FINE = 11;
	protected static final int REG_ENV_COARSE = 12;
	protected static final int REG_ENV_SHAPE = 13;
	
	protected static final int ENV_HOLD = 1;
	protected static final int ENV_ALTERNATE = 2;
	protected static final int ENV_ATTACK = 4;
	protected static final int ENV_CONTINUE = 8;
}
