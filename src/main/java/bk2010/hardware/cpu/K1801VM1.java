package bk2010.hardware.cpu;

import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;

/**
 * K1801VM1 processor: the PDP-11 instruction set without MUL/DIV/ASH/ASHC and floating point.
 * All bus traffic goes through the machine; an access no device answers is a bus error (trap to 4).
 * Timing: 4 cycles per instruction plus 8 per bus access (fetch, index words, pointers, operands,
 * stack), 16 more per trap or interrupt; register-register MOV is 12 cycles.
 */
public final class K1801VM1 implements TimeSource {

	/** Thrown by the bus helpers when no device answers. */
	private static final class BusError extends RuntimeException {
		BusError() {
			super(null, null, false, false);
		}
	}

	private static final BusError BERR = new BusError();

	public short[] regs = new short[8];		// R6 is SP, R7 is PC
	public short psw;
	public boolean trace;

	private final QBusProxy bus;
	private final QBusReadDTO dto = new QBusReadDTO();
	private long cycles;
	private boolean waiting, nmiReq, irqReq;
	private int ad;							// Address of the last operand, or ~r for register r

	public K1801VM1(QBusProxy bus) {
		this.bus = bus;
	}

	@Override
	public long getCycles() {
		return cycles;
	}

	/**
	 * Resets the devices and starts at the address the high byte of 0177716 gives, e.g. 0100000.
	 */
	public void reset() {
		bus.reset();
		waiting = nmiReq = irqReq = false;
		psw = 0340;
		regs[7] = (short)(rw(0177716) & 0177400);
	}

	/** The STOP key: traps to 4 after the current instruction. */
	public void nmi() {
		nmiReq = true;
	}

	/** Latched request to vector 0100, taken when PSW bit 7 is clear. */
	public void irq() {
		irqReq = true;
	}

	/**
	 * Runs one instruction (or lets some cycles pass in WAIT), then takes at most one pending
	 * trap or interrupt: NMI, T bit, then with PSW bit 7 clear the IRQ latch and the devices.
	 */
	public void exec_insn() {
		int op = 0;
		if(waiting) cycles += 32;
		else try {
			int pc = regs[7] & 0xffff;
			cycles += 4;
			op = fetch();
			if(trace) {
				String s = String.format("%06o %06o", pc, op);
				for(short r : regs) s += String.format(" %06o", r & 0xffff);
				System.out.println(s + String.format(" %03o", psw & 0377));
			}
			exec(op);
		} catch(BusError e) {
			trap(4);
		}
		if(nmiReq) {
			nmiReq = false;
			trap(4);
		}
		// RTT (000006) lets one instruction run before the trace trap
		else if((psw & 020) != 0 && op != 6 && !waiting) trap(014);
		else if((psw & 0200) == 0) {
			if(irqReq) {
				irqReq = false;
				trap(0100);
			}
			else if(bus.gotInterrupt()) trap(bus.interruptVector() & 0377);
		}
	}

	/**
	 * Pushes PSW and PC, then loads PC and PSW from the vector. A bus error on the way traps to 4
	 * once; a second one leaves the state as it is.
	 */
	private void trap(int vec) {
		waiting = false;
		cycles += 16;
		try {
			push(psw);
			push(regs[7]);
			regs[7] = (short)rw(vec);
			psw = (short)(rw(vec + 2) & 0377);
		} catch(BusError e) {
			if(vec != 4) trap(4);
		}
	}

	private void exec(int op) {
		boolean b = (op & 0100000) != 0;
		int hi = op >> 12 & 7, r = op >> 6 & 7;
		if(hi == 7) {
			int k = b ? 0 : op >> 9 & 7;
			if(k == 4) {
				// XOR R,dst
				int v = (regs[r] ^ load(op, false)) & 0177777;
				store(v, false);
				cc(v, psw & 1, 0100000);
			}
			else if(k == 7) {
				// SOB R,nn
				if(--regs[r] != 0) regs[7] -= 2 * (op & 077);
			}
			else trap(010);	// MUL, DIV, ASH, ASHC, FIS, floating point
		}
		else if(hi != 0) double_op(op, hi, b && hi != 6, b);
		else {
			int sub = op >> 6 & 077;
			if(sub < 4 && !b) misc(op, sub);
			else if(sub < 040) branch(op);
			else if(sub < 050) {
				if(b) trap(sub < 044 ? 030 : 034);	// EMT, TRAP
				else {
					// JSR R,dst
					if((op & 070) == 0) throw BERR;
					int a = ea(op, 2);
					push(regs[r]);
					regs[r] = regs[7];
					regs[7] = (short)a;
				}
			}
			else if(sub < 064) single_op(op, sub, b);
			else if(sub == 064) {
				if(b) psw = (short)(psw & 020 | load(op, true) & 0357);	// MTPS keeps T
				else {
					// MARK nn: SP = PC + 2nn, PC = R5, R5 = pop
					regs[6] = (short)(regs[7] + 2 * (op & 077));
					regs[7] = regs[5];
					regs[5] = (short)pop();
				}
			}
			else if(sub == 067) {
				// MFPS (sign-extended into a register) or SXT
				int v = b ? psw & 0377 : (psw & 010) != 0 ? 0177777 : 0;
				cc(v, psw & 1, b ? 0200 : 0100000);
				if(b && (op & 070) == 0) regs[op & 7] = (short)(byte)v;
				else put(op, v, b);
			}
			else trap(010);
		}
	}

	/** Codes 0-0377: HALT..RTT, JMP, RTS, condition codes, SWAB. */
	private void misc(int op, int sub) {
		switch(sub) {
		case 0:
			switch(op) {
			case 0: trap(4); break;				// HALT
			case 1: waiting = true; break;		// WAIT
			case 2: case 6:						// RTI, RTT
				regs[7] = (short)pop();
				psw = (short)(pop() & 0377);
				break;
			case 3: trap(014); break;			// BPT
			case 4: trap(020); break;			// IOT
			case 5: bus.reset(); break;			// RESET
			default: trap(010);
			}
			break;
		case 1:
			// JMP
			if((op & 070) == 0) throw BERR;
			regs[7] = (short)ea(op, 2);
			break;
		case 2:
			if((op & 070) == 0) {
				// RTS R
				regs[7] = regs[op & 7];
				regs[op & 7] = (short)pop();
			}
			else if((op & 040) == 0) trap(010);
			else if((op & 020) == 0) psw &= ~(op & 017);
			else psw |= op & 017;
			break;
		default:
			// SWAB: flags from the new low byte
			int v = load(op, false);
			v = (v >> 8 | v << 8) & 0xffff;
			store(v, false);
			cc(v & 0377, 0, 0200);
		}
	}

	/** BR..BLE (0004xx-0037xx) and BPL..BCS (1000xx-1037xx). */
	private void branch(int op) {
		int k = op >> 12 & 010 | op >> 8 & 7;
		boolean n = (psw & 010) != 0, z = (psw & 4) != 0, v = (psw & 2) != 0, c = (psw & 1) != 0, t;
		// Odd codes branch when the condition holds, even codes when it does not
		switch(k >> 1) {
		case 0: t = true; break;
		case 1: t = z; break;
		case 2: t = n ^ v; break;
		case 3: t = z | n ^ v; break;
		case 4: t = n; break;
		case 5: t = c | z; break;
		case 6: t = v; break;
		default: t = c;
		}
		if(t == ((k & 1) != 0)) regs[7] += 2 * (byte)op;
	}

	/** CLR..TST, ROR..ASL, word and byte. */
	private void single_op(int op, int sub, boolean b) {
		int sz = b ? 0200 : 0100000, m = sz * 2 - 1;
		int d = load(op, b), c = psw & 1, r, vc;
		switch(sub) {
		case 050: r = vc = 0; break;								// CLR
		case 051: r = ~d & m; vc = 1; break;						// COM
		case 052: r = d + 1 & m; vc = (r == sz ? 2 : 0) | c; break;	// INC
		case 053: r = d - 1 & m; vc = (d == sz ? 2 : 0) | c; break;	// DEC
		case 054: r = -d & m; vc = (r == sz ? 2 : 0) | (r != 0 ? 1 : 0); break;	// NEG
		case 055:												// ADC
			r = d + c;
			vc = (r > m ? 1 : 0) | (r == sz && c != 0 ? 2 : 0);
			r &= m;
			break;
		case 056:												// SBC
			r = d - c;
			vc = (r < 0 ? 1 : 0) | (d == sz && c != 0 ? 2 : 0);
			r &= m;
			break;
		case 057: r = d; vc = 0; break;							// TST
		default:
			// ROR, ROL, ASR, ASL: V = N xor C
			int nc;
			if((sub & 1) == 0) {
				r = d >> 1 | (sub == 060 ? (c != 0 ? sz : 0) : d & sz);
				nc = d & 1;
			} else {
				r = (d << 1 | (sub == 061 ? c : 0)) & m;
				nc = (d & sz) != 0 ? 1 : 0;
			}
			vc = nc | (((r & sz) != 0 ? 1 : 0) ^ nc) << 1;
		}
		if(sub != 057) store(r, b);
		cc(r, vc, sz);
	}

	/** MOV, CMP, BIT, BIC, BIS (word and byte), ADD and SUB. */
	private void double_op(int op, int hi, boolean b, boolean sub) {
		int sz = b ? 0200 : 0100000, m = sz * 2 - 1;
		int s = load(op >> 6, b), d, r, vc = psw & 1;
		if(hi == 1) {
			// MOVB into a register sign-extends
			cc(s, vc, sz);
			if(b && (op & 070) == 0) regs[op & 7] = (short)(byte)s;
			else put(op, s, b);
			return;
		}
		d = load(op, b);
		switch(hi) {
		case 2:
			r = s - d;
			vc = (r < 0 ? 1 : 0) | (((s ^ d) & (s ^ r) & sz) != 0 ? 2 : 0);
			break;
		case 3: r = s & d; break;
		case 4: r = d & ~s; break;
		case 5: r = d | s; break;
		default:
			if(sub) {
				r = d - s;
				vc = (r < 0 ? 1 : 0) | (((s ^ d) & (d ^ r) & sz) != 0 ? 2 : 0);
			} else {
				r = s + d;
				vc = (r > m ? 1 : 0) | ((~(s ^ d) & (s ^ r) & sz) != 0 ? 2 : 0);
			}
		}
		r &= m;
		if(hi > 3) store(r, b);
		cc(r, vc, sz);
	}

	/** Sets N and Z from the result (sz is its sign bit), V and C from vc. */
	private void cc(int r, int vc, int sz) {
		psw = (short)(psw & ~017 | ((r & sz) != 0 ? 010 : 0) | ((r & (sz * 2 - 1)) == 0 ? 4 : 0) | vc);
	}

	/**
	 * Effective address of a memory mode (1-7) of the 6-bit field dd; step is the autoincrement
	 * and autodecrement size (1 for bytes, but always 2 for SP and PC and the deferred modes).
	 */
	private int ea(int dd, int step) {
		int r = dd & 7, a;
		if(r >= 6) step = 2;
		switch(dd & 070) {
		case 010: return regs[r] & 0xffff;
		case 020:
			a = regs[r] & 0xffff;
			regs[r] += step;
			return a;
		case 030:
			a = regs[r] & 0xffff;
			regs[r] += 2;
			return rw(a);
		case 040:
			regs[r] -= step;
			return regs[r] & 0xffff;
		case 050:
			regs[r] -= 2;
			return rw(regs[r]);
		case 060:
			a = fetch();
			return a + regs[r] & 0xffff;
		default:
			a = fetch();
			return rw(a + regs[r]);
		}
	}

	/** Reads the operand dd (unsigned) and remembers where it is for store(). */
	private int load(int dd, boolean b) {
		if((dd & 070) == 0) {
			ad = ~(dd & 7);
			return regs[dd & 7] & (b ? 0377 : 0177777);
		}
		ad = ea(dd, b ? 1 : 2);
		return b ? rb(ad) : rw(ad);
	}

	/** Writes back to the operand last loaded; a byte into a register keeps its high byte. */
	private void store(int v, boolean b) {
		if(ad < 0) regs[~ad] = (short)(b ? regs[~ad] & 0177400 | v & 0377 : v);
		else if(b) wb(ad, v);
		else ww(ad, v);
	}

	/** Writes the operand dd without reading it. */
	private void put(int dd, int v, boolean b) {
		ad = (dd & 070) == 0 ? ~(dd & 7) : ea(dd, b ? 1 : 2);
		store(v, b);
	}

	private int fetch() {
		int v = rw(regs[7]);
		regs[7] += 2;
		return v;
	}

	private void push(int v) {
		regs[6] -= 2;
		ww(regs[6], v);
	}

	private int pop() {
		int v = rw(regs[6]);
		regs[6] += 2;
		return v;
	}

	// Bus access: 8 cycles each; word addresses lose bit 0

	private int rw(int a) {
		cycles += 8;
		if(!bus.readWord((short)(a & 0177776), dto)) throw BERR;
		return dto.value & 0xffff;
	}

	private int rb(int a) {
		cycles += 8;
		if(!bus.readByte((short)a, dto)) throw BERR;
		return dto.value & 0377;
	}

	private void ww(int a, int v) {
		cycles += 8;
		if(!bus.writeWord((short)(a & 0177776), (short)v)) throw BERR;
	}

	private void wb(int a, int v) {
		cycles += 8;
		if(!bus.writeByte((short)a, (byte)v)) throw BERR;
	}
}
