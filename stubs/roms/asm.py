# asm.py - tiny two-pass PDP-11 assembler for monitor.mac (stand-in BK ROMs, not the real firmware).
# Run: cd stubs/roms && python3 asm.py -> monitor10.rom, monitor11m.rom (monitor.mac assembled with
# ORG/TAPE below) and the zero-filled placeholders basic10.rom, fdd.rom, basic11m.rom.
# Numbers are octal, 'n.' decimal; expressions are terms joined by + and -; '.' is the location.
import re
D = dict(MOV=0o10000, MOVB=0o110000, CMP=0o20000, CMPB=0o120000, BIT=0o30000, BIC=0o40000,
	BIS=0o50000, ADD=0o60000, SUB=0o160000)
S = dict(CLR=0o5000, CLRB=0o105000, INC=0o5200, DEC=0o5300, TST=0o5700, TSTB=0o105700, JMP=0o100,
	MTPS=0o106400)
B = dict(BR=0o400, BNE=0o1000, BEQ=0o1400, BPL=0o100000, BMI=0o100400, BHIS=0o103000, BLO=0o103400)
Z = dict(HALT=0, WAIT=1, RTI=2)
R = {'R%d' % i: i for i in range(8)}
R.update(SP=6, PC=7)

def val(e):
	t = 0
	for sg, x in re.findall(r'([+-]?)\s*([^+\-\s]+)', e):
		v = pc if x == '.' else int(x[:-1]) if x[-1] == '.' else int(x, 8) if x[0].isdigit() \
			else sy[x] if p2 else sy.get(x, 0)
		t += -v if sg == '-' else v
	return t & 0xffff

def opnd(o, a):
	"""Mode bits and extra words of operand o, its extra word at address a."""
	o = o.strip()
	if o in R: return R[o], []
	if o[:2] == '@#': return 0o37, [val(o[2:])]
	if o[0] == '#': return 0o27, [val(o[1:])]
	m = re.fullmatch(r'(@?)(.*)\((\w+)\)(\+?)', o)
	if not m: return 0o67 + 0o10 * (o[0] == '@'), [(val(o.lstrip('@')) - a - 2) & 0xffff]
	at, x, r, inc = m.groups()
	r = R[r] + 0o10 * bool(at)
	if x == '-': return 0o40 + r, []
	if inc: return 0o20 + r, []
	if x: return 0o60 + r, [val(x)]
	return 0o10 + r, []

def asm(src, syms):
	global pc, sy, p2
	sy = syms
	for p2 in (0, 1):
		pc, out = 0, {}
		for n, ln in enumerate(src, 1):
			ln = ln.split(';')[0].strip()
			while m := re.match(r'(\w+):\s*', ln):
				sy[m[1]] = pc
				ln = ln[m.end():]
			if not ln: continue
			if m := re.fullmatch(r'(\.|\w+)\s*=\s*(.+)', ln):
				if m[1] == '.': pc = val(m[2])
				else: sy[m[1]] = val(m[2])
				continue
			op, _, a = ln.partition(' ')
			op, a = op.upper(), [x.strip() for x in a.split(',')]
			if op in D:
				s, w = opnd(a[0], pc + 2)
				d, w2 = opnd(a[1], pc + 2 + 2 * len(w))
				w = [D[op] | s << 6 | d] + w + w2
			elif op in S:
				d, w = opnd(a[0], pc + 2)
				w = [S[op] | d] + w
			elif op in B:
				o = (val(a[0]) - pc - 2) >> 1
				assert not p2 or -128 <= o < 128, n
				w = [B[op] | o & 0o377]
			elif op == 'SOB':
				o = (pc + 2 - val(a[1])) >> 1
				assert not p2 or 0 <= o < 64, n
				w = [0o77000 | R[a[0]] << 6 | o]
			elif op == 'JSR':
				d, w = opnd(a[1], pc + 2)
				w = [0o4000 | R[a[0]] << 6 | d] + w
			elif op == 'RTS': w = [0o200 | R[a[0]]]
			elif op == 'EMT': w = [0o104000 | val(a[0])]
			elif op in Z: w = [Z[op]]
			elif op == '.WORD': w = [val(x) for x in a]
			elif op == '.BLKW': w = [0] * val(a[0])
			else: raise SyntaxError('line %d: %s' % (n, ln))
			for x in w:
				out[pc] = x
				pc += 2
	return out

src = open('monitor.mac').read().splitlines()
for name, org, tape in (('monitor10', 0o100000, 0o116076), ('monitor11m', 0o140000, 0o154614)):
	img = bytearray(8192)
	for a, w in asm(src, dict(ORG=org, TAPE=tape)).items():
		assert 0 <= a - org < 8192, oct(a)
		img[a - org:a - org + 2] = w.to_bytes(2, 'little')
	open(name + '.rom', 'wb').write(img)
for name, size in (('basic10', 24448), ('fdd', 4096), ('basic11m', 32768)):
	open(name + '.rom', 'wb').write((name + '.rom').encode().ljust(size, b'\0'))
