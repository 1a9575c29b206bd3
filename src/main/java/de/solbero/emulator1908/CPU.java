package de.solbero.emulator1908;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Locale;

/**
 * Sharp SM83 core of the DMG. Each step() runs one instruction, one halted tick or one interrupt
 * dispatch, and then advances the bus by the same number of T-cycles.
 */
public final class CPU {
    private static final int FZ = 0x80, FN = 0x40, FH = 0x20, FC = 0x10;

    /**
     * Machine cycles per base opcode; conditional jumps, calls and returns list the not-taken
     * count, the taken extra is added where the branch is taken. CB is timed by its own page.
     */
    private static final String CYCLES =
            "1322112152221121" + "1322112132221121" + "2322112122221121" + "2322333122221121"
            + "1111112111111121" + "1111112111111121" + "1111112111111121" + "2222221211111121"
            + "1111112111111121" + "1111112111111121" + "1111112111111121" + "1111112111111121"
            + "2334342424303624" + "2331342424313124" + "3321142441411124" + "3321142432411124";

    private final Bus bus;
    private int a, f, b, c, d, e, h, l, sp, pc;
    private boolean ime;
    /** EI enables interrupts only after the instruction that follows it. */
    private boolean eiPending;
    private boolean halted;
    /** Set by HALT with IME off and an interrupt pending: the next opcode byte is read twice. */
    private boolean haltBug;
    private String lastError = "";

    public CPU(Bus bus) {
        this.bus = bus;
        resetPostBoot();
    }

    /** Register values the DMG boot ROM leaves when it jumps to the cartridge at 0x0100. */
    public void resetPostBoot() {
        a = 0x01; f = 0xB0; b = 0x00; c = 0x13; d = 0x00; e = 0xD8; h = 0x01; l = 0x4D;
        sp = 0xFFFE;
        pc = 0x0100;
        ime = false;
        eiPending = false;
        halted = false;
        haltBug = false;
        lastError = "";
    }

    public int step() {
        int cycles = run();
        bus.step(cycles);
        return cycles;
    }

    private int run() {
        // An undefined opcode locks the real CPU up; time still passes so callers never spin at 0.
        if (!lastError.isEmpty()) {
            return 4;
        }
        int pending = pendingInterrupts();
        if (halted) {
            if (pending == 0) {
                return 4;
            }
            // HALT ends on any pending interrupt, even with IME off; then execution just goes on.
            halted = false;
        }
        if (ime && pending != 0) {
            ime = false;
            sp = (sp - 1) & 0xFFFF;
            bus.write8(sp, pc >> 8);
            // The vector is picked only after the high byte is pushed; with SP at 0x0000 that
            // byte lands in IE, and with nothing left enabled the CPU goes to 0x0000.
            pending = pendingInterrupts();
            sp = (sp - 1) & 0xFFFF;
            bus.write8(sp, pc & 0xFF);
            if (pending == 0) {
                pc = 0;
                return 20;
            }
            int bit = Integer.numberOfTrailingZeros(pending);
            bus.write8(0xFF0F, bus.read8(0xFF0F) & 0x1F & ~(1 << bit));
            pc = 0x40 + bit * 8;
            return 20;
        }
        // Enabling here, after the interrupt check, lets exactly one instruction run after EI.
        if (eiPending) {
            eiPending = false;
            ime = true;
        }
        int at = pc;
        int op = bus.read8(pc);
        if (haltBug) {
            haltBug = false;
        } else {
            pc = (pc + 1) & 0xFFFF;
        }
        return execute(op, at) * 4;
    }

    /** Returns machine cycles. */
    private int execute(int op, int at) {
        int m = CYCLES.charAt(op) - '0';
        int y = (op >> 3) & 7;
        if (op >= 0x40 && op < 0xC0) {
            if (op == 0x76) {
                halt();
            } else if (op < 0x80) {
                setReg(y, reg(op & 7));
            } else {
                alu(y, reg(op & 7));
            }
            return m;
        }
        if (op < 0x40) {
            int v, r;
            switch (op & 7) {
                case 0:
                    if (op == 0x08) {
                        int adr = fetch16();
                        bus.write8(adr, sp & 0xFF);
                        bus.write8((adr + 1) & 0xFFFF, sp >> 8);
                    } else if (op == 0x10) {
                        // STOP is two bytes long; the second one is skipped.
                        fetch8();
                    } else if (op >= 0x18) {
                        int offset = (byte) fetch8();
                        if (op == 0x18 || cond(op)) {
                            pc = (pc + offset) & 0xFFFF;
                            if (op != 0x18) {
                                m++;
                            }
                        }
                    }
                    break;
                case 1:
                    if ((op & 8) == 0) {
                        setPair(y >> 1, fetch16());
                    } else {
                        int hl = pair(2), rr = pair(y >> 1);
                        // Z is kept; H comes from bit 11, C from bit 15.
                        f = (f & FZ) | (((hl & 0xFFF) + (rr & 0xFFF)) > 0xFFF ? FH : 0) | (hl + rr > 0xFFFF ? FC : 0);
                        setPair(2, hl + rr);
                    }
                    break;
                case 2:
                    if ((op & 8) == 0) {
                        bus.write8(indirect(y >> 1), a);
                    } else {
                        a = bus.read8(indirect(y >> 1));
                    }
                    break;
                case 3:
                    setPair(y >> 1, pair(y >> 1) + ((op & 8) == 0 ? 1 : -1));
                    break;
                case 4:
                    v = reg(y);
                    r = (v + 1) & 0xFF;
                    setReg(y, r);
                    f = (f & FC) | zero(r) | ((v & 0xF) == 0xF ? FH : 0);
                    break;
                case 5:
                    v = reg(y);
                    r = (v - 1) & 0xFF;
                    setReg(y, r);
                    f = (f & FC) | FN | zero(r) | ((v & 0xF) == 0 ? FH : 0);
                    break;
                case 6:
                    setReg(y, fetch8());
                    break;
                default:
                    accumulatorOp(y);
            }
            return m;
        }
        switch (op) {
            case 0xC3: pc = fetch16(); break;
            case 0xC9: pc = pop(); break;
            case 0xD9: pc = pop(); ime = true; break;
            case 0xCB: return cb();
            case 0xCD: {
                int adr = fetch16();
                push(pc);
                pc = adr;
                break;
            }
            case 0xE0: bus.write8(0xFF00 | fetch8(), a); break;
            case 0xF0: a = bus.read8(0xFF00 | fetch8()); break;
            case 0xE2: bus.write8(0xFF00 | c, a); break;
            case 0xF2: a = bus.read8(0xFF00 | c); break;
            case 0xEA: bus.write8(fetch16(), a); break;
            case 0xFA: a = bus.read8(fetch16()); break;
            case 0xE8: sp = spOffset(); break;
            case 0xF8: setPair(2, spOffset()); break;
            case 0xE9: pc = pair(2); break;
            case 0xF9: sp = pair(2); break;
            case 0xF3: ime = false; eiPending = false; break;
            case 0xFB: eiPending = true; break;
            default: {
                int k = op & 7;
                if (k == 0 && op < 0xE0) {
                    if (cond(op)) {
                        pc = pop();
                        m += 3;
                    }
                } else if ((op & 0xF) == 1) {
                    setStackPair(y >> 1, pop());
                } else if ((op & 0xF) == 5) {
                    push(stackPair(y >> 1));
                } else if (k == 2 && op < 0xE0) {
                    int adr = fetch16();
                    if (cond(op)) {
                        pc = adr;
                        m++;
                    }
                } else if (k == 4 && op < 0xE0) {
                    int adr = fetch16();
                    if (cond(op)) {
                        push(pc);
                        pc = adr;
                        m += 3;
                    }
                } else if (k == 6) {
                    alu(y, fetch8());
                } else if (k == 7) {
                    push(pc);
                    pc = op & 0x38;
                } else {
                    // PC stays on the opcode so the dump shows where the program went wrong.
                    pc = at;
                    lastError = String.format(Locale.US, "Unbekannter Opcode 0x%02X bei 0x%04X", op, at);
                    return 1;
                }
            }
        }
        return m;
    }

    /** Requested and enabled interrupts, IF & IE. */
    private int pendingInterrupts() {
        return bus.read8(0xFF0F) & bus.read8(0xFFFF) & 0x1F;
    }

    private void halt() {
        int pending = pendingInterrupts();
        if (!ime && pending != 0) {
            haltBug = true;
        } else {
            halted = true;
        }
    }

    /** RLCA, RRCA, RLA, RRA, DAA, CPL, SCF, CCF. */
    private void accumulatorOp(int y) {
        switch (y) {
            case 4: {
                int carry = f & FC;
                // DAA corrects A after a BCD add or subtract, using N, H and C of that operation.
                if ((f & FN) == 0) {
                    if (carry != 0 || a > 0x99) {
                        a += 0x60;
                        carry = FC;
                    }
                    if ((f & FH) != 0 || (a & 0xF) > 9) {
                        a += 0x06;
                    }
                } else {
                    if (carry != 0) {
                        a -= 0x60;
                    }
                    if ((f & FH) != 0) {
                        a -= 0x06;
                    }
                }
                a &= 0xFF;
                f = zero(a) | (f & FN) | carry;
                break;
            }
            case 5: a ^= 0xFF; f |= FN | FH; break;
            case 6: f = (f & FZ) | FC; break;
            case 7: f = (f & (FZ | FC)) ^ FC; break;
            default:
                // Same as CB RLC/RRC/RL/RR on A, except that Z is always cleared.
                a = shift(y, a);
                f &= FC;
        }
    }

    /** ADD, ADC, SUB, SBC, AND, XOR, OR, CP with operand v. */
    private void alu(int k, int v) {
        int carry = (k == 1 || k == 3) ? (f >> 4) & 1 : 0;
        int r;
        switch (k) {
            case 0:
            case 1:
                r = a + v + carry;
                f = zero(r & 0xFF) | ((a & 0xF) + (v & 0xF) + carry > 0xF ? FH : 0) | (r > 0xFF ? FC : 0);
                a = r & 0xFF;
                break;
            case 4: a &= v; f = zero(a) | FH; break;
            case 5: a ^= v; f = zero(a); break;
            case 6: a |= v; f = zero(a); break;
            default:
                r = a - v - carry;
                f = FN | zero(r & 0xFF) | ((a & 0xF) - (v & 0xF) - carry < 0 ? FH : 0) | (r < 0 ? FC : 0);
                if (k != 7) {
                    a = r & 0xFF;
                }
        }
    }

    /** The CB page: bits 7-6 pick shift/BIT/RES/SET, bits 5-3 the kind or bit, bits 2-0 the register. */
    private int cb() {
        int op = fetch8();
        int i = op & 7, y = (op >> 3) & 7;
        int v = reg(i);
        switch (op >> 6) {
            case 0: setReg(i, shift(y, v)); break;
            case 1:
                f = (f & FC) | FH | zero(v & (1 << y));
                // BIT only reads (HL), so it is one machine cycle shorter than RES/SET.
                return i == 6 ? 3 : 2;
            case 2: setReg(i, v & ~(1 << y)); break;
            default: setReg(i, v | (1 << y));
        }
        return i == 6 ? 4 : 2;
    }

    /** RLC, RRC, RL, RR, SLA, SRA, SWAP, SRL; sets Z and C, clears N and H. */
    private int shift(int k, int v) {
        int carry = (f >> 4) & 1, out, r;
        switch (k) {
            case 0: out = v >> 7; r = (v << 1) | out; break;
            case 1: out = v & 1; r = (v >> 1) | (out << 7); break;
            case 2: out = v >> 7; r = (v << 1) | carry; break;
            case 3: out = v & 1; r = (v >> 1) | (carry << 7); break;
            case 4: out = v >> 7; r = v << 1; break;
            case 5: out = v & 1; r = (v >> 1) | (v & 0x80); break;
            case 6: out = 0; r = (v >> 4) | (v << 4); break;
            default: out = v & 1; r = v >> 1;
        }
        r &= 0xFF;
        f = zero(r) | (out << 4);
        return r;
    }

    /** SP plus a signed byte; H and C come from the unsigned low-byte add, Z and N are cleared. */
    private int spOffset() {
        int offset = (byte) fetch8();
        f = (((sp & 0xF) + (offset & 0xF)) > 0xF ? FH : 0) | (((sp & 0xFF) + (offset & 0xFF)) > 0xFF ? FC : 0);
        return (sp + offset) & 0xFFFF;
    }

    private boolean cond(int op) {
        switch ((op >> 3) & 3) {
            case 0: return (f & FZ) == 0;
            case 1: return (f & FZ) != 0;
            case 2: return (f & FC) == 0;
            default: return (f & FC) != 0;
        }
    }

    private static int zero(int v) {
        return v == 0 ? FZ : 0;
    }

    /** 0-7 = B, C, D, E, H, L, (HL), A as encoded in the opcodes. */
    private int reg(int i) {
        switch (i) {
            case 0: return b;
            case 1: return c;
            case 2: return d;
            case 3: return e;
            case 4: return h;
            case 5: return l;
            case 6: return bus.read8(pair(2));
            default: return a;
        }
    }

    private void setReg(int i, int v) {
        v &= 0xFF;
        switch (i) {
            case 0: b = v; break;
            case 1: c = v; break;
            case 2: d = v; break;
            case 3: e = v; break;
            case 4: h = v; break;
            case 5: l = v; break;
            case 6: bus.write8(pair(2), v); break;
            default: a = v;
        }
    }

    /** 0-3 = BC, DE, HL, SP. */
    private int pair(int i) {
        switch (i) {
            case 0: return (b << 8) | c;
            case 1: return (d << 8) | e;
            case 2: return (h << 8) | l;
            default: return sp;
        }
    }

    private void setPair(int i, int v) {
        v &= 0xFFFF;
        switch (i) {
            case 0: b = v >> 8; c = v & 0xFF; break;
            case 1: d = v >> 8; e = v & 0xFF; break;
            case 2: h = v >> 8; l = v & 0xFF; break;
            default: sp = v;
        }
    }

    /** PUSH/POP use AF where the other opcodes use SP. */
    private int stackPair(int i) {
        return i == 3 ? (a << 8) | f : pair(i);
    }

    private void setStackPair(int i, int v) {
        if (i == 3) {
            a = (v >> 8) & 0xFF;
            // The low nibble of F does not exist in hardware and always reads 0.
            f = v & 0xF0;
        } else {
            setPair(i, v);
        }
    }

    /** Address for LD (BC)/(DE)/(HL+)/(HL-); the HL forms step HL after use. */
    private int indirect(int i) {
        if (i < 2) {
            return pair(i);
        }
        int hl = pair(2);
        setPair(2, hl + (i == 2 ? 1 : -1));
        return hl;
    }

    private int fetch8() {
        int v = bus.read8(pc);
        pc = (pc + 1) & 0xFFFF;
        return v;
    }

    private int fetch16() {
        int lo = fetch8();
        return lo | (fetch8() << 8);
    }

    private void push(int v) {
        sp = (sp - 1) & 0xFFFF;
        bus.write8(sp, (v >> 8) & 0xFF);
        sp = (sp - 1) & 0xFFFF;
        bus.write8(sp, v & 0xFF);
    }

    private int pop() {
        int lo = bus.read8(sp);
        sp = (sp + 1) & 0xFFFF;
        int hi = bus.read8(sp);
        sp = (sp + 1) & 0xFFFF;
        return lo | (hi << 8);
    }

    public String getLastError() {
        return lastError;
    }

    public int getA() {
        return a;
    }

    public int getF() {
        return f;
    }

    public boolean isHalted() {
        return halted;
    }

    public String dumpState() {
        return String.format(Locale.US,
                "AF=%04X BC=%04X DE=%04X HL=%04X SP=%04X PC=%04X Flags=%c%c%c%c IME=%s%s HALT=%s",
                stackPair(3), pair(0), pair(1), pair(2), sp, pc,
                (f & FZ) != 0 ? 'Z' : '-', (f & FN) != 0 ? 'N' : '-',
                (f & FH) != 0 ? 'H' : '-', (f & FC) != 0 ? 'C' : '-',
                ime ? "an" : "aus", eiPending ? " (EI)" : "",
                halted ? "ja" : haltBug ? "Bug" : "nein");
    }

    /** The field order here must match readState exactly. */
    void writeState(DataOutput out) throws IOException {
        out.writeShort(stackPair(3));
        out.writeShort(pair(0));
        out.writeShort(pair(1));
        out.writeShort(pair(2));
        out.writeShort(sp);
        out.writeShort(pc);
        out.writeBoolean(ime);
        out.writeBoolean(eiPending);
        out.writeBoolean(halted);
        out.writeBoolean(haltBug);
    }

    void readState(DataInput in) throws IOException {
        setStackPair(3, in.readUnsignedShort());
        setPair(0, in.readUnsignedShort());
        setPair(1, in.readUnsignedShort());
        setPair(2, in.readUnsignedShort());
        sp = in.readUnsignedShort();
        pc = in.readUnsignedShort();
        ime = in.readBoolean();
        eiPending = in.readBoolean();
        halted = in.readBoolean();
        haltBug = in.readBoolean();
        // A loaded state replaces the locked-up CPU, so the program may run again.
        lastError = "";
    }
}
