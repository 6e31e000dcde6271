package bk2010;

import bk2010.gui.BK2010DisplayPanel;
import bk2010.gui.LauncherHWConfigurationDialog;
import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeScaler;
import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.registers.FDDController;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.io.FakeTape;
import bk2010.io.FloppyDisk;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.preferences.MachineConfiguration;
import bk2010.sound.AY8910;
import bk2010.sound.NoSoundException;
import bk2010.sound.SoundRenderer;
import bk2010.sound.StreamOutput;
import bk2010.sound.WaveReader;
import bk2010.sound.WaveWriter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

/**
 * Emulator core. Constructs all necessary classes, assembles machine.
 * Mostly platform-independent apart from tape replay subroutines.
 */
public final class Emulator {

	/**
	 * Up to five frames in a row can be skipped: the counter must exceed this value before a frame
	 * is forced through. Example: counts 1 to 5 skip, and at 5 the next frame renders.
	 */
	final static int maxSkippedFrames = 4; // If we lag behind more than this, display will stall
	/**
	 * CPU cycles per 20 ms frame at 50 Hz. Example: 3000000 / 50 = 60000, or 80000 for the 11M at
	 * 4 MHz.
	 */
	long cyclesPerFrame;

	/**
	 * Selects the pacing clock: the wall clock when silent, the audio stream's clock otherwise.
	 */
	static boolean isSilent = true;

	/**
	 * Static, so numbering continues across screenshots within one run.
	 */
	static int screenshots = 0;

	// Needed subs from MachineConfiguration
	protected MachineConfiguration hwConf;

	// GUI components
	protected BK2010DisplayPanel panel;

	// Hardware components
	protected BaseBK001x machine;							// Base machine
	protected K1801VM1 cpu;									// CPU core
	protected AY8910 synth;									// Phantom synth
	protected TimeSource clock12MHz;						// Memory/Raster timing source (12 MHz)

	// Buffers setup
	protected byte[] frameBuffer;							// Display frame buffer (backbuffer)
	protected byte[] afFrame1, afFrame2, afFrame3;			// Frame buffers for AntiFlickering filter
	protected byte[][] afFrames;
	protected int afToggle = 0;								// Current front buffer

	// Features
	protected boolean antiFlicker = false;
	protected boolean fakeTape;
	protected boolean cfg11M;

	// Display image
	BufferedImage display;

	// Sound rendering
	SoundRenderer sr;
	StreamOutput so;

	public Emulator(long CPUfreq, MachineConfiguration config, BK2010DisplayPanel displayPanel)
			throws IOException
	{
		hwConf = config;
		panel = displayPanel;

		String machineConf = hwConf.machine.getSelectedName();
		// Model features are found by substring in the selected name. "11M" forces disk on and
		// disk BASIC off.
		boolean cfgDisk = machineConf.indexOf("DISK") >= 0;
		boolean cfgDiskBasic = cfgDisk && machineConf.indexOf("BASIC") >= 0;
		if(machineConf.indexOf("11M") >= 0) { cfgDisk = true; cfgDiskBasic = false; cfg11M = true; }
		else cfg11M = false;
		// The 11M always runs at 4 MHz, whatever frequency the caller passed.
		if(cfg11M) CPUfreq = 4000000;
		
		// Init memory/timing
		cyclesPerFrame = CPUfreq / 50;

		// Create base machine
		machine = new BaseBK001x();
		cpu = new K1801VM1(machine);
		// The machine timer counts CPU cycles directly.
		machine.timer.setTimeSource(cpu);

		// This setting must be adjustable for cycle-exact mode
		clock12MHz = new TimeScaler(cpu, (int)(12000000/CPUfreq));
		machine.setTimeSource(clock12MHz, 12000000);

		// We have to add floppy disk controller this early to position it in memory map
		if(cfgDisk) {
			// Create disk drives
			FloppyDisk driveA = new FloppyDisk(CPUfreq);
			FloppyDisk driveB = new FloppyDisk(CPUfreq);
			
			// Attach floppies to a controller
			FDDController fdc = new FDDController(driveA, driveB, cpu);
			machine.attach(fdc);
			
			// Load disk images if needed
			if(hwConf.diskA.doMount.getState())
				driveA.mountImage(hwConf.diskA.imageFile, hwConf.diskA.readOnly.getState());
			if(hwConf.diskB.doMount.getState())
				driveB.mountImage(hwConf.diskB.imageFile, hwConf.diskB.readOnly.getState());
			
			machine.setFDD10Model();
			if(cfgDiskBasic) fdc.setMemorySelector(machine);
			if(cfg11M)
				machine.setFDD11MModel();
			else {
				// Put some stack pointers required by LOD record, INTEGER BASIC etc
				// TODO Is this the right place for them?
				machine.writeWord((short)0xa000, (short)0x005f);
				machine.writeWord((short)0xa002, (short)0xe000);
			}
		}

		// Fake Tape emulation
		fakeTape = config.fakeTape.getState();

		// Initialize tape drive
		if(config.readTape.useTape.getState()) machine.setTapeReader(new WaveReader(config.readTape.tapeFile));

		// Initialize sound generators
		if(!config.noSound.getState()) {
			// On NoSoundException the emulator keeps running silently, paced by the wall clock.
			try {
				// Base sound renderer
				sr = new SoundRenderer(
						so = new StreamOutput(),
						cpu,
						(float)(CPUfreq / 48000.0) );
				sr.setFilterEnable(config.filterSound.getState());
				// Phantom AY chip?
				if(config.AY.getSelected() != 0) {
					synth = new AY8910(62.5f);
					machine.setSynth(synth);
					sr.setSynth(synth);
				}
				machine.setSoundRenderer(sr);
				machine.setCovoxMode(config.Covox.getSelected());
				// Set only once the renderer is attached, which switches pacing to the stream
				// clock.
				isSilent = false;
				// Finally - tape write
				if(config.writeTape.useTape.getState()) {
					// A failed tape output file is only reported, and sound stays on.
					try {
						so.setWaveWriter(new WaveWriter(config.writeTape.tapeFile));
					} catch(IOException ioe) {
						System.out.println("Can't write to the tape file " + config.writeTape.tapeFile.getCanonicalPath());
					}
				}
			} catch(NoSoundException nse) {
				System.out.println("Cannot initialize audio");
				isSilent = true;
			}
		} else {
			isSilent = true;
		}

		// Initialize display
		display = new BufferedImage(512, 256, BufferedImage.TYPE_BYTE_INDEXED,
				BK2010DisplayPanel.getBGR233Model());
		panel.setDisplay(display);
		frameBuffer = new byte[131072];
		// With anti-flicker, the machine draws into three rotating buffers and frameBuffer
		// receives the blend. Without it, the machine draws straight into frameBuffer.
		if(antiFlicker) {
			afFrame1 = new byte[131072];
			afFrame2 = new byte[131072];
			afFrame3 = new byte[131072];
			afFrames = new byte[3][];
			afFrames[0] = afFrame1;
			afFrames[1] = afFrame2;
			afFrames[2] = afFrame3;
			machine.setRaster(afFrame1);
		}
		else {
			machine.setRaster(frameBuffer);
		}

		// Power-up processor
		cpu.reset();

	}

	/**
	 * Main emulation loop.
	 */
	public void runEmulator() {

		long cycles = 0;
		int skippedFrames = 0;
		// With audio, pacing starts 100 ms behind the stream clock, so the first slack readings
		// are negative.
		long expectedTime = isSilent? System.currentTimeMillis() : so.timeMillis() - 100;

		int frame = 0;
		// Main cycle
		while(!Thread.interrupted()) {

			// Synchronization code
			long slack = expectedTime - (isSilent? System.currentTimeMillis() : so.timeMillis());

			// Negative slack means we are behind. Past 30 ms behind, rendering is skipped but the
			// CPU still runs the frame.
			if(slack < -30 && skippedFrames <= maxSkippedFrames) {
				skippedFrames++;
				System.out.append('.');
			}
			else {
				skippedFrames = 0;

				machine.updateRaster();

				if(antiFlicker) {
					// The new target holds the oldest frame, (t+1)%3 the middle one, and (t+2)%3
					// the frame just finished.
					afToggle = (afToggle + 1) % 3;
					machine.setRaster(afFrames[afToggle]);	// FIXME: what if fast flashing
					// TODO: this can be made faster by getting data directly from IntBuffer
					byte[] af1 = afFrames[afToggle];
					byte[] af2 = afFrames[(afToggle+1)%3];
					byte[] af3 = afFrames[(afToggle+2)%3];
					for(int i=0; i<131072; i++) {		// FIXME: replace with constant
						int tmp1 = af1[i];
						int tmp2 = af2[i];
						int tmp3 = af3[i];
						// Blending happens only when the middle frame differs from both
						// neighbours. Otherwise the middle frame is shown, so the display lags one
						// frame.
						if(tmp1 != tmp2 && tmp2 != tmp3) {
							// Anterlace filter
							// TODO: pass intermediary data to 8-idx-to-32 conversion
							// TODO: and here do idx conversion directly
							// Mix all frames at 1:2:1 - exactly what our eye gets from equally lit points
							tmp1 &= 0xff; tmp2 &= 0xff; tmp3 &= 0xff;
							tmp1 |= tmp1 << 9;		// Spread the color fields apart so that
							tmp2 |= tmp2 << 9;		// they can be summed without carrying
							tmp3 |= tmp3 << 9;		// into each other
							// Keeps red in bits 0-2, blue in bits 6-7 and green (shifted up by 9)
							// in bits 12-14, leaving headroom above each field.
							tmp1 &= 0b0111000011000111;
							tmp2 &= 0b0111000011000111;
							tmp3 &= 0b0111000011000111;
							// The weights sum to 4, so the maximum 4 * 7 = 28 fits in 5 bits. The
							// mask keeps the top bits of each sum, which divides it by 4. Example:
							// red 7, 0, 7 gives 7 + 0 + 0 + 7 = 14, and 14 / 4 = 3.
							tmp1 = tmp1 + tmp2 + tmp2 + tmp3 & 0b11100001100011100;
							// Shifting right by 2 returns red and blue to their places. Shifting
							// right by 11 brings green down to bits 3-5, and the byte cast drops
							// the rest.
							tmp1 = (byte)((tmp1>>2) | (tmp1>>11));
						}
						else {
							tmp1 = tmp2 & 0xff;
						}
						frameBuffer[i] = (byte)tmp1;
					}
				}

				// Update backbuffer from our own frame buffer TODO: is it really needed?
				display.getRaster().setDataElements(0, 0, 512, 256, frameBuffer);

				// Measured again so the time spent rendering counts toward stall detection.
				slack = expectedTime - (isSilent? System.currentTimeMillis() : so.timeMillis());
			}
			// More than 100 ms behind: the virtual clock is moved forward instead of catching up
			// with a burst of frames.
			if(slack < -100) {
				// Quite a sad stall happened. We MUST shift our virtual clock
				expectedTime -= slack;
				System.out.printf("\nStalled for %d us", (int)-slack);
			}
			else {
				// Sleep until it's nearing the time to render next frame
				if(slack > 20 && isSilent) {
					try {
						if(!isSilent) System.out.append('z');
						Thread.sleep(slack);
					} catch(InterruptedException ie) {
						break;
					}
				}
			}
			// Ask AWT for repaint!
			// TODO: more cautious repaint
			if(skippedFrames == 0) 
				panel.paintImmediately(0, 0, 1024, 768);

			// Run the CPU
			if(cfg11M) while(cpu.getCycles() - cycles <= cyclesPerFrame) {
				// Runs until the cycles since the frame began exceed cyclesPerFrame. The overshoot
				// is not reset, and it shortens the next frame.
				cpu.exec_insn();
				// Fake Tape emulation. Sad to put this cheat here.
				if(fakeTape && (cpu.regs[7] & 0xffff) == 0154614)
					FakeTape.fakeTape(machine, cpu.regs, true);
			} else while(cpu.getCycles() - cycles <= cyclesPerFrame) {
				cpu.exec_insn();
				// Fake Tape emulation. Sad to put this cheat here.
				if(fakeTape && (cpu.regs[7] & 0xffff) == 0116076)
					FakeTape.fakeTape(machine, cpu.regs, false);
			}

			// Raise IRQ on vertical sync (only in 11M)
			if(cfg11M && machine.timerEnabled())
				cpu.irq();

			// Render 20ms sound chunk
			if(!isSilent) sr.push();

			// Advances by a fixed amount rather than by getCycles(), so CPU time stays locked at
			// 20 ms per frame.
			cycles += cyclesPerFrame;
			expectedTime += 20;

			// Input poll: keys, joystick, emulation meta
			KeyMapper keyMapper = panel.getKeyMapper();
			// A non-negative value is a new keystroke. Otherwise only the held-key state is
			// updated.
			int key = keyMapper.pollKey();
			if(key > -1)
				// Add a hit to the keyboard emulator queue
				machine.keyboard.punch((byte)key);
			else
				// Set press state for currently pressed key
				machine.keyboard.setKeyDown(keyMapper.pollKeyHold());

			// Events
			key = keyMapper.pollEvents();
			// Each bit of the event mask is an independent request, and several can fire in one
			// frame.
			if((key & 0x1) != 0) cpu.nmi();
			if((key & 0x2) != 0) machine.cycleVideomodes();
			if((key & 0x4) != 0) cpu.reset();
			if((key & 0x8) != 0) cpu.trace = !cpu.trace;
			if((key & 0x10) != 0) takeScreenShot();				
			// Ends the loop, after which main exits the process.
			if((key & 0x10000) != 0) {
				System.out.printf("\nRendered %d frames\n", frame);
				break;
			}

			// Joystick(s)
			machine.joystick.setState(keyMapper.getJoystickState());
			frame++;
		}

	}

	/**
	 * Saves entire screen to a PNG file
	 */
	void takeScreenShot() {
		System.out.println("\nSaving screenshot");
		File shotdir = new File("shots/");
		// Creates only one directory level. If creation fails, no screenshot is saved.
		if(!(shotdir.exists() && shotdir.isDirectory()))
			if(!shotdir.mkdir()) return;
		
		File shot = null;
		while(true) {
			// After index 9999, every further screenshot overwrites shots/shot.png.
			if(screenshots > 9999) {
				System.out.println("Maximum screenshot count (10000) exceeded");
				shot = new File("shots/shot.png");
				break;
			}
			shot = new File(String.format("shots/shot%04d.png", screenshots++));
			if(!shot.exists()) break;
		}
		try {
			ImageIO.write(display, "png", shot);
		} catch(IOException ioe) {
			System.out.println("Error saving screenshot");
		}
	}

	public static void main(String[] args) throws IOException {
		
		// We must test config before starting the thread
		MachineConfiguration hwConf = LauncherHWConfigurationDialog.doIt();
		// Quitting the launcher exits before any window is created.
		if(!hwConf.doLaunch) System.exit(0);

		// Construct, fill and show window
		JoystickMapper joyMapper = new JoystickMapper();
		KeyMapper keyMapper = new KeyMapper(joyMapper);
		BK2010DisplayPanel panel = new BK2010DisplayPanel(keyMapper);
		JFrame jframe = new BK2010DisplayPanel.SimpleFrame(panel);
		
		// Show window
		jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Dimension winsize = jframe.getSize();
		Dimension scrsize = jframe.getToolkit().getScreenSize();
		jframe.setLocation((scrsize.width - winsize.width) / 2,
				(scrsize.height - winsize.height) / 2);
		jframe.setTitle(hwConf.machine.getSelectedName());
		jframe.setIconImage(ImageIO.read(Emulator.class.getResource("/resources/icon_filled.bmp")));
		
		// The window appears before the emulator exists, so it shows the placeholder cross until
		// setDisplay.
		jframe.setVisible(true);
		// 3 MHz default. An 11M configuration replaces it with 4 MHz.
		Emulator emu = new Emulator(3000000, hwConf, panel);
		
		emu.runEmulator();
		
		System.exit(0);

	}
}
