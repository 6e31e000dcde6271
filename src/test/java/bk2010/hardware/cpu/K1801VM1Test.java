package bk2010.hardware.cpu;

import static org.junit.Assert.*;

import bk2010.hardware.BaseBK001x;
import bk2010.preferences.PathStrings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class K1801VM1Test {

	BaseBK001x m;
	K1801VM1 cpu;

	public K1801VM1Test() throws Exception {
		PathStrings.romsPath = "stubs/roms/";
		m = new BaseBK001x();
		cpu = new K1801VM1(m);
		// Vectors 4, 010, 030 (an RTI at 03000), 060, 0100; their PSW words are 0
		poke(4, 04000);
		poke(010, 05000);
		poke(030, 03000);
		poke(060, 06000);
		poke(0100, 07000);
		poke(03000, 2);
	}

	void poke(int a, int w) {
		m.writeWord((short)a, (short)w);
	}

	int r(int i) {
		return cpu.regs[i] & 0177777;
	}

	// Runs n instructions of the code at 01000, SP 01000
	void run(int n, int r0, int r1, int ps, int... code) {
		for(int i = 0; i < code.length; i++) poke(01000 + 2 * i, code[i]);
		cpu.regs[0] = (short)r0;
		cpu.regs[1] = (short)r1;
		cpu.psw = (short)ps;
		cpu.regs[6] = cpu.regs[7] = 01000;
		while(n-- > 0) cpu.exec_insn();
	}

	// One instruction; returns NZVC
	int cc(int code, int r0, int r1, int ps) {
		run(1, r0, r1, ps, code);
		return cpu.psw & 017;
	}

	@Test
	public void flagsAndOperations() {
		assertEquals(012, cc(060100, 077777, 1, 0));		// ADD R1,R0
		assertEquals(05, cc(060100, 0177777, 1, 0));
		assertEquals(011, cc(020001, 0, 1, 0));				// CMP R0,R1
		assertEquals(02, cc(0160100, 0100000, 1, 0));		// SUB R1,R0
		assertEquals(077777, r(0));
		assertEquals(013, cc(005400, 0100000, 0, 0));		// NEG R0
		assertEquals(012, cc(005500, 077777, 0, 1));		// ADC R0
		assertEquals(011, cc(005600, 0, 0, 1));				// SBC R0
		assertEquals(012, cc(0105200, 0177577, 0, 0));		// INCB R0
		assertEquals(0177600, r(0));
		cc(074100, 0125252, 0177777, 0);					// XOR R1,R0
		assertEquals(052525, r(0));
		cc(006700, 5, 0, 010);								// SXT R0
		assertEquals(0177777, r(0));
		cc(0106700, 0, 0, 0211);							// MFPS R0
		assertEquals(0177611, r(0));
		cc(0106400, 0377, 0, 0);							// MTPS R0 keeps T
		assertEquals(0357, cpu.psw);
		cc(003002, 0, 0, 012);								// BGT taken
		assertEquals(01006, r(7));
		cc(0101002, 0, 0, 1);								// BHI not taken
		assertEquals(01002, r(7));
	}

	@Test
	public void addressingAndFlow() {
		poke(02000, 0100600);
		poke(02002, 02000);
		// MOV #2000,R1; MOVB (R1)+,R2; MOVB (R1)+,R3; MOV @(R1)+,R4; MOVB R2,-(SP);
		// MOV -2(R1),R5; ADD @#2002,R5; MOV 2000,R0 (PC-relative)
		run(8, 0, 0, 0, 012701, 02000, 0112102, 0112103, 013104, 0110246, 016105, 0177776,
				063705, 02002, 016700, 0750);
		assertArrayEquals(new short[] { (short)0100600, 02004, (short)0177600, (short)0177601,
				(short)0100600, 04000, 0776, 01030 }, cpu.regs);
		// MOV #5,R0; CLR R1; INC R1; SOB R0,.-2; JSR PC,01020; HALT; RTS PC
		run(14, 0, 0, 0, 012700, 5, 005001, 005201, 077002, 004767, 2, 0, 000207);
		assertEquals(5, r(1));
		assertEquals(01016, r(7));
		assertEquals(01000, r(6));
		// MARK 2 with the saved R5 at 01006
		cpu.regs[5] = 02000;
		run(1, 0, 0, 0, 006402, 0, 0, 0123);
		assertEquals(0123, r(5));
		assertEquals(02000, r(7));
		assertEquals(01010, r(6));
	}

	@Test
	public void trapsAndInterrupts() {
		run(2, 0, 0, 0, 0104005);		// EMT 5, then RTI
		assertEquals(01002, r(7));
		assertEquals(01000, r(6));
		cc(070000, 0, 0, 0);				// MUL is reserved
		assertEquals(05000, r(7));
		run(1, 0, 0, 0, 005737, 0177600);	// TST @#177600: nothing answers
		assertEquals(04000, r(7));

		cpu.reset();
		assertEquals(0100000, r(7));
		assertEquals(0340, cpu.psw);
		poke(0177660, 0);					// keyboard interrupts on
		m.keyboard.punch((byte)'A');
		run(1, 0, 0, 0200, 0240, 0240);
		assertEquals(01002, r(7));
		cpu.psw = 0;
		cpu.exec_insn();
		assertEquals(06000, r(7));

		run(3, 0, 0, 0, 1);				// WAIT
		long c = cpu.getCycles();
		cpu.exec_insn();
		assertEquals(01002, r(7));
		assertTrue(cpu.getCycles() > c);
		cpu.irq();
		cpu.exec_insn();
		assertEquals(07000, r(7));
	}

	@Test
	public void tracePrintsInstructions() {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		cpu.trace = true;
		run(1, 0, 0, 0, 0240);		// NOP
		System.setOut(out);
		assertTrue(b.toString().startsWith("001000 000240 000000"));
	}
}
