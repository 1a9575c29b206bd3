package de.solbero.emulator1908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class CPUTest {
    private Bus bus;

    /** Builds a ROM-only cartridge with code placed at 0x0100 and at the given extra addresses. */
    private CPU cpu(int[] code, int... extra) {
        byte[] r = new byte[0x8000];
        for (int i = 0; i < code.length; i++) r[0x100 + i] = (byte) code[i];
        for (int i = 0; i < extra.length; i += 2) r[extra[i]] = (byte) extra[i + 1];
        byte[] title = "1908TEST".getBytes();
        System.arraycopy(title, 0, r, 0x134, title.length);
        int x = 0; for (int i = 0x134; i <= 0x14C; i++) x = (x - (r[i] & 255) - 1) & 255; r[0x14D] = (byte) x;
        Cartridge c = new Cartridge(); c.load(r); bus = new Bus(c);
        return new CPU(bus);
    }

    private static void run(CPU cpu, int steps) {
        for (int i = 0; i < steps; i++) cpu.step();
    }

    @Test
    public void flagRules() {
        CPU cpu = cpu(new int[] {
                0x3E, 0x45, 0xC6, 0x38, 0x27,       // LD A,45; ADD A,38; DAA -> BCD 83
                0xD6, 0x38, 0x27,                   // SUB 38; DAA -> BCD 45, N kept
                0xAF, 0x07,                         // XOR A; RLCA clears Z
                0xAF, 0x21, 0xFF, 0x0F, 0x01, 0x01, 0x00, 0x09, // XOR A; LD HL,0FFF; LD BC,1; ADD HL,BC
                0x31, 0xFF, 0xC0, 0xF8, 0xFF,       // LD SP,C0FF; LD HL,SP-1
                0x01, 0xFF, 0x12, 0xC5, 0xF1,       // LD BC,12FF; PUSH BC; POP AF
                0x37, 0x3E, 0x10, 0xDE, 0x0F,       // SCF; LD A,10; SBC A,0F
                0xCB, 0x7F});                       // BIT 7,A
        run(cpu, 3); assertEquals(0x83, cpu.getA()); assertEquals(0x00, cpu.getF());
        run(cpu, 2); assertEquals(0x45, cpu.getA()); assertEquals(0x40, cpu.getF());
        run(cpu, 2); assertEquals(0x00, cpu.getF());
        run(cpu, 4); assertTrue(cpu.dumpState().contains("HL=1000")); assertEquals(0xA0, cpu.getF());
        run(cpu, 2); assertTrue(cpu.dumpState().contains("HL=C0FE SP=C0FF")); assertEquals(0x30, cpu.getF());
        run(cpu, 3); assertEquals(0x12, cpu.getA()); assertEquals(0xF0, cpu.getF());
        run(cpu, 3); assertEquals(0x00, cpu.getA()); assertEquals(0xE0, cpu.getF());
        run(cpu, 1); assertEquals(0xA0, cpu.getF());
    }

    @Test
    public void branchCycles() {
        // XOR A; JR NZ (not taken); JR Z (taken); CALL Z,0110; at 0110: RET NZ; RET Z
        CPU cpu = cpu(new int[] {0xAF, 0x20, 0x00, 0x28, 0x00, 0xCC, 0x10, 0x01}, 0x110, 0xC0, 0x111, 0xC8);
        int[] expected = {4, 8, 12, 24, 8, 20};
        for (int cycles : expected) assertEquals(cycles, cpu.step());
        assertTrue(cpu.dumpState().contains("PC=0108"));
    }

    @Test
    public void interrupts() {
        // LD A,05; LDH (IE),A; LDH (IF),A; EI; INC B; INC B
        // 0040: LD A,0; LDH (IF),A; HALT; INC C; HALT; INC D
        CPU cpu = cpu(new int[] {0x3E, 0x05, 0xE0, 0xFF, 0xE0, 0x0F, 0xFB, 0x04, 0x04},
                0x40, 0x3E, 0x41, 0x00, 0x42, 0xE0, 0x43, 0x0F, 0x44, 0x76, 0x45, 0x0C, 0x46, 0x76, 0x47, 0x14);
        run(cpu, 5);
        assertEquals(20, cpu.step());
        // One INC B ran after EI; VBlank wins over Timer and only its IF bit is cleared.
        assertTrue(cpu.dumpState(), cpu.dumpState().contains("BC=0113 DE=00D8 HL=014D SP=FFFC PC=0040"));
        assertEquals(0x04, bus.read8(0xFF0F) & 0x1F);
        run(cpu, 3);
        assertTrue(cpu.isHalted());
        assertEquals(4, cpu.step());
        assertTrue(cpu.isHalted());
        // IME is off: the timer request ends HALT but is not dispatched.
        bus.write8(0xFF0F, 0x04);
        run(cpu, 1);
        assertTrue(cpu.dumpState().contains("BC=0114 DE=00D8 HL=014D SP=FFFC PC=0046"));
        // HALT with IME off and a request pending does not halt and runs INC D twice.
        run(cpu, 3);
        assertTrue(cpu.dumpState().contains("DE=02D8 HL=014D SP=FFFC PC=0048"));
        assertEquals(0x04, bus.read8(0xFF0F) & 0x1F);
    }

    @Test
    public void undefinedOpcodesStopTheCpu() {
        for (int op : new int[] {0xD3, 0xDB, 0xDD, 0xE3, 0xE4, 0xEB, 0xEC, 0xED, 0xF4, 0xFC, 0xFD}) {
            CPU cpu = cpu(new int[] {0x00, op, 0x3C});
            assertEquals("", cpu.getLastError());
            run(cpu, 4);
            assertEquals(String.format("Unbekannter Opcode 0x%02X bei 0x0101", op), cpu.getLastError());
            assertEquals(0x01, cpu.getA());
            assertTrue(cpu.dumpState().contains("PC=0101"));
        }
    }

    @Test
    public void stateRoundTripContinuesIdentically() throws Exception {
        // EI; loop: INC B; RLCA; ADD HL,BC; JR loop
        CPU cpu = cpu(new int[] {0xFB, 0x04, 0x07, 0x09, 0x18, 0xFB});
        run(cpu, 1);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        cpu.writeState(new DataOutputStream(saved));
        StringBuilder first = new StringBuilder();
        for (int i = 0; i < 12; i++) first.append(cpu.step()).append(cpu.dumpState()).append('\n');
        CPU copy = new CPU(bus);
        copy.readState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        StringBuilder second = new StringBuilder();
        for (int i = 0; i < 12; i++) second.append(copy.step()).append(copy.dumpState()).append('\n');
        assertEquals(first.toString(), second.toString());
    }
}
