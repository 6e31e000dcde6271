/*
 * Renders three 960-sample frames through a SoundRenderer into a temporary .wav by way of
 * StreamOutput, then checks the bytes: a speaker square wave, one filtered edge, and a steady
 * Covox level. The test is skipped when no audio line opens.
 */
package bk2010.sound;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

public class SoundRendererTest {
	long clock;

	@Test
	public void rendersToTape() throws Exception {
		StreamOutput out = null;
		try {
			out = new StreamOutput();
		} catch(NoSoundException e) {
			// no sound card: run with ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:stubs/asound.conf
			Assume.assumeNoException(e);
		}
		File f = File.createTempFile("snd", ".wav");
		f.deleteOnExit();
		out.setWaveWriter(new WaveWriter(f));
		// At 62.5 cycles a sample, 1500 cycles span 24 samples and 60000 cycles one frame.
		SoundRenderer r = new SoundRenderer(out, () -> clock, 62.5f);
		// 1 kHz square wave: 24 samples high, 24 low
		for(int k = 0; k < 40; k++) {
			// One cycle before sample 24k, so that sample is the first to take the new level; 40
			// edges fill frame one.
			clock = k * 1500 - 1;
			r.setSpeakerLevel((k & 1) == 0 ? 255 : 0);
		}
		r.push();
		// an edge before sample 480, filtered
		r.setFilterEnable(true);
		clock = 89999;
		r.setSpeakerLevel(255);
		r.push();
		// Covox alone
		r.setFilterEnable(false);
		clock = 119999;
		r.setSpeakerLevel(0);
		r.setCovoxLevel(200);
		r.push();
		WaveReader wr = new WaveReader(f);
		for(int i = 0; i < 4; i++) wr.nextSample();		// the data size
		for(int i = 0; i < 960; i++)
			assertEquals("sample " + i, (i / 24 & 1) == 0 ? -1 : 0, wr.nextSample());
		byte[] b = Files.readAllBytes(f.toPath());
		// Three pushes of 960 bytes follow the 44-byte header, and bytes 40..41 hold the data
		// length 2880.
		assertEquals(44 + 2880, b.length);
		assertEquals(2880, b[40] & 255 | (b[41] & 255) << 8);
		assertEquals(0, b[44 + 960 + 479]);
		// Sample 480 of frame two is the first at 255: raw (2 * 255) >> 2 = 127, filtered from 0
		// to 63.5, rounded to 64.
		assertEquals(64, b[44 + 960 + 480]);
		// Next step: 63.5 + (127 - 63.5) * .5 = 95.25, which rounds to 95.
		assertEquals(95, b[44 + 960 + 481]);
		assertEquals(127, b[44 + 1919]);
		// Covox 200 alone gives (0 + 200) >> 2 = 50 from the first sample of frame three.
		assertEquals(50, b[44 + 1920]);
	}
}
