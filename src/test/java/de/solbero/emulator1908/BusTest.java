/*
 * Exercises the Bus memory map through read8 and write8: MBC bank switching and RAM enable, the
 * echo and unusable regions, HRAM and the interrupt registers. It also covers the joypad matrix,
 * the timer advanced by step(cycles) and OAM DMA. Each test builds a fresh Bus over a cartridge
 * made by bus(), so no state carries between tests.
 */
package de.solbero.emulator1908;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BusTest {
    /**
     * Fills a 64 KiB ROM so every byte holds its 16 KiB bank number (i >> 14): 0x4000 reads 1 and
     * 0xC000 reads 3. A read from the switchable area therefore reveals the selected bank. The
     * header's cartridge-type (0x147) and RAM-size (0x149) bytes are then overwritten.
     */
    private static Bus bus(int type, int ramCode) {
        byte[] r = new byte[0x10000];
        for (int i = 0; i < r.length; i++) r[i] = (byte) (i >> 14);
        r[0x147] = (byte) type;
        r[0x149] = (byte) ramCode;
        Cartridge c = new Cartridge();
        c.load(r);
        return new Bus(c);
    }

    @Test
    public void memoryMapMirrorsAndCartridgeRouting() {
        Bus b = bus(0x03, 0x02);
        b.write8(0x2000, 3);
        assertEquals(3, b.read8(0x4000));
        // External RAM is still disabled, so this write is dropped and the read gives 0xFF;
        // writing 0x0A into 0x0000-0x1FFF enables it.
        b.write8(0xA000, 0x12);
        assertEquals(0xFF, b.read8(0xA000));
        b.write8(0x0000, 0x0A);
        b.write8(0xA000, 0x12);
        assertEquals(0x12, b.read8(0xA000));
        // 0xE000-0xFDFF mirrors 0xC000-0xDDFF at an offset of 0x2000, in both directions.
        b.write8(0xC123, 0x34);
        assertEquals(0x34, b.read8(0xE123));
        b.write8(0xFDFF, 0x56);
        assertEquals(0x56, b.read8(0xDDFF));
        b.write8(0xFEA0, 0x78);
        assertEquals(0xFF, b.read8(0xFEA0));
        b.write8(0xFF80, 0x9A);
        b.write8(0xFFFF, 0x1F);
        assertEquals(0x9A, b.read8(0xFF80));
        assertEquals(0x1F, b.read8(0xFFFF));
        // The upper three IF bits read as 1, so writing 0 reads back as 0xE0.
        b.write8(0xFF0F, 0x00);
        assertEquals(0xE0, b.read8(0xFF0F));
    }

    @Test
    public void joypadMatrixSelectsLinesAndRaisesIrqOnPress() {
        Bus b = bus(0, 0);
        b.write8(0xFF0F, 0);
        // A press requests the joypad interrupt, IF bit 4.
        b.setButton(7, true);
        b.setButton(2, true);
        assertEquals(0x10, b.read8(0xFF0F) & 0x10);
        // Writing 0x10 leaves bit 5 low, and 0xD7 shows button 7 as bit 3 clear. With bit 4 low
        // (0x20), button 2 is bit 2 clear (0xEB). With both bits high (0x30), no line is selected
        // and every bit reads 1.
        b.write8(0xFF00, 0x10);
        assertEquals(0xD7, b.read8(0xFF00));
        b.write8(0xFF00, 0x20);
        assertEquals(0xEB, b.read8(0xFF00));
        b.write8(0xFF00, 0x30);
        assertEquals(0xFF, b.read8(0xFF00));
        b.write8(0xFF0F, 0);
        // Button 7 is still held from before, so pressing it again and releasing it request no
        // interrupt.
        b.setButton(7, true);
        b.setButton(7, false);
        assertEquals(0, b.read8(0xFF0F) & 0x10);
    }

    @Test
    public void timerCountsFallingEdgesAndReloadsOnOverflow() {
        Bus b = bus(0, 0);
        b.write8(0xFF04, 0);
        b.write8(0xFF06, 0xF0);
        b.write8(0xFF05, 0xFF);
        b.write8(0xFF0F, 0);
        // TAC 0x04 enables the timer at one TIMA tick per 1024 cycles, so 1023 cycles leave 0xFF.
        // The 1024th cycle overflows TIMA, reloads TMA (0xF0) at once and sets IF bit 2. DIV, the
        // counter's upper byte, then reads 1024 / 256 = 4.
        b.write8(0xFF07, 0x04);
        b.step(1023);
        assertEquals(0xFF, b.read8(0xFF05));
        b.step(1);
        assertEquals(0xF0, b.read8(0xFF05));
        assertEquals(0x04, b.read8(0xFF0F) & 0x04);
        assertEquals(4, b.read8(0xFF04));
        // Divider bit 9 is set now; a DIV write drops it and that falling edge counts.
        b.step(512);
        b.write8(0xFF04, 0x55);
        assertEquals(0xF1, b.read8(0xFF05));
        assertEquals(0, b.read8(0xFF04));
        // So does turning the timer off while the selected bit is high.
        b.step(512);
        b.write8(0xFF07, 0x00);
        assertEquals(0xF2, b.read8(0xFF05));
    }

    @Test
    public void oamDmaCopiesFromTheSourcePage() {
        Bus b = bus(0, 0);
        for (int i = 0; i < 0xA0; i++) b.write8(0xC100 + i, i ^ 0x5A);
        b.write8(0xFF40, 0x00);
        // Writing source page 0xC1 copies 0xC100-0xC19F into OAM; the test reads it back right
        // after the write, without any step.
        b.write8(0xFF46, 0xC1);
        for (int i = 0; i < 0xA0; i++) assertEquals(i ^ 0x5A, b.read8(0xFE00 + i));
    }
}
