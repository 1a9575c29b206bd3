/*
 * Maps the DMG's 16-bit address space. ROM and external RAM go to the cartridge, the internal
 * memories are plain arrays, and FF00-FF7F live in one io array that PPU and APU are built on.
 * reset() seeds register values as the boot ROM leaves them and then creates a fresh PPU and APU
 * over the same arrays. step() advances the divider and timer one T-cycle at a time, then hands
 * the whole count to the PPU and APU. Interrupt requests are set as bits in io[0x0F]: 0x04 timer,
 * 0x08 serial, 0x10 joypad.
 */
package de.solbero.emulator1908;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/** Memory map of the DMG with joypad, timer, serial port, OAM DMA and the interrupt flags. */
public final class Bus {
    private final Cartridge cartridge;
    /**
     * 8 KiB at 8000-9FFF.
     */
    private final byte[] vram = new byte[0x2000];
    /**
     * 8 KiB at C000-DFFF, mirrored at E000-FDFF.
     */
    private final byte[] wram = new byte[0x2000];
    private final byte[] oam = new byte[0xA0];
    /**
     * FF80-FFFE.
     */
    private final byte[] hram = new byte[0x7F];
    /** FF00-FF7F; index = address & 0x7F. PPU and APU work on this same array. */
    private final int[] io = new int[128];
    private int ie;
    /**
     * 16-bit internal counter; DIV reads its upper byte, and falling edges of one of its bits
     * clock TIMA.
     */
    private int divider;
    /** Bits 0-3 Right, Left, Up, Down; bits 4-7 A, B, Select, Start; 1 = pressed. */
    private int buttons;
    /**
     * Every byte sent through the serial port is appended here as a char.
     */
    private String serialLog = "";
    private PPU ppu;
    private APU apu;

    public Bus(Cartridge cartridge) {
        this.cartridge = cartridge;
        // Calling reset() here means every array and both the PPU and APU exist before first use.
        reset();
    }

    public void reset() {
        Arrays.fill(vram, (byte) 0);
        Arrays.fill(wram, (byte) 0);
        Arrays.fill(oam, (byte) 0);
        Arrays.fill(hram, (byte) 0);
        Arrays.fill(io, 0);
        serialLog = "";
        ie = 0;
        // The boot ROM leaves the divider at 0xABCC, so DIV reads 0xAB.
        divider = 0xABCC;
        io[0x02] = 0x7E;
        io[0x07] = 0xF8;
        io[0x0F] = 0x01;
        // The APU reads these values through io when a channel is triggered.
        int[] sound = {0x80, 0xBF, 0xF3, 0xFF, 0xBF, 0xFF, 0x3F, 0x00, 0xFF, 0xBF,
                0x7F, 0xFF, 0x9F, 0xFF, 0xBF, 0xFF, 0xFF, 0x00, 0x00, 0xBF, 0x77, 0xF3, 0xF1};
        for (int i = 0; i < sound.length; i++) {
            io[0x10 + i] = sound[i];
        }
        // 0x91 has bit 7 set, so the LCD starts on and the VRAM/OAM locks depend on the PPU mode.
        io[0x40] = 0x91;
        io[0x46] = 0xFF;
        io[0x47] = 0xFC;
        io[0x48] = 0xFF;
        io[0x49] = 0xFF;
        // New instances replace the old ones, so callers must fetch getPpu() and getApu() again
        // after reset().
        ppu = new PPU(io, vram, oam);
        apu = new APU(io);
    }

    public PPU getPpu() {
        return ppu;
    }

    public APU getApu() {
        return apu;
    }

    public String getSerialLog() {
        return serialLog;
    }

    /** The PPU reads VRAM in mode 3, so the CPU sees 0xFF and its writes are dropped. */
    private boolean vramLocked() {
        // While the LCD is off (bit 7 of 0x40 clear), VRAM is never locked.
        return (io[0x40] & 0x80) != 0 && ppu.getMode() == 3;
    }

    /** OAM is busy in modes 2 and 3. */
    private boolean oamLocked() {
        return (io[0x40] & 0x80) != 0 && ppu.getMode() >= 2;
    }

    public int read8(int address) {
        // The locks apply only to CPU accesses through here; OAM DMA uses readUnlocked and
        // bypasses them.
        int a = address & 0xFFFF;
        if (a >= 0x8000 && a < 0xA000 && vramLocked()) {
            return 0xFF;
        }
        if (a >= 0xFE00 && a < 0xFEA0 && oamLocked()) {
            return 0xFF;
        }
        return readUnlocked(a);
    }

    private int readUnlocked(int a) {
        if (a < 0x8000) return cartridge.readRom(a);
        if (a < 0xA000) return vram[a - 0x8000] & 0xFF;
        if (a < 0xC000) return cartridge.readRam(a);
        if (a < 0xE000) return wram[a - 0xC000] & 0xFF;
        // Echo area mirroring WRAM.
        if (a < 0xFE00) return wram[a - 0xE000] & 0xFF;
        if (a < 0xFEA0) return oam[a - 0xFE00] & 0xFF;
        if (a < 0xFF00) return 0xFF;
        // Tested before the >= 0xFF80 branch, since 0xFFFF would otherwise index past HRAM.
        if (a == 0xFFFF) return ie;
        if (a >= 0xFF80) return hram[a - 0xFF80] & 0xFF;
        int r = a & 0x7F;
        if (r >= 0x10 && r < 0x40) return apu.read(r);
        switch (r) {
            case 0x00: return readJoypad();
            // Unused bits read as 1, so TAC = 0x05 reads as 0xFD.
            case 0x02: return io[0x02] | 0x7E;
            case 0x04: return divider >> 8;
            case 0x07: return io[0x07] | 0xF8;
            case 0x0F: return io[0x0F] | 0xE0;
            default: return io[r];
        }
    }

    public void write8(int address, int value) {
        int a = address & 0xFFFF;
        int v = value & 0xFF;
        if (a < 0x8000) {
            // Writes to the ROM range are handed to the cartridge as control writes.
            cartridge.writeControl(a, v);
        } else if (a < 0xA000) {
            if (!vramLocked()) vram[a - 0x8000] = (byte) v;
        } else if (a < 0xC000) {
            cartridge.writeRam(a, v);
        } else if (a < 0xE000) {
            wram[a - 0xC000] = (byte) v;
        } else if (a < 0xFE00) {
            wram[a - 0xE000] = (byte) v;
        } else if (a < 0xFEA0) {
            if (!oamLocked()) oam[a - 0xFE00] = (byte) v;
        } else if (a < 0xFF00) {
            // FEA0-FEFF is not usable; writes are dropped.
        } else if (a == 0xFFFF) {
            ie = v;
        } else if (a >= 0xFF80) {
            hram[a - 0xFF80] = (byte) v;
        } else {
            writeIo(a & 0x7F, v);
        }
    }

    private void writeIo(int r, int v) {
        if (r >= 0x10 && r < 0x40) {
            apu.write(r, v);
            return;
        }
        // LCD registers go to the PPU, except 0x46, which starts DMA here.
        if (r >= 0x40 && r <= 0x4B && r != 0x46) {
            ppu.write(r, v);
            return;
        }
        switch (r) {
            // Only the two select bits are stored; readJoypad() fills in the low nibble.
            case 0x00: io[0x00] = v & 0x30; break;
            case 0x02:
                io[0x02] = v;
                // Internal clock with start bit: the byte goes out at once, with no link partner.
                if ((v & 0x81) == 0x81) {
                    // SB is sent, then reads 0xFF; bit 7 of SC is cleared to show completion, and
                    // the serial interrupt is requested.
                    serialLog += (char) io[0x01];
                    io[0x01] = 0xFF;
                    io[0x02] = v & 0x7F;
                    io[0x0F] |= 0x08;
                }
                break;
            case 0x04: {
                boolean before = timerBit();
                // Clearing DIV can produce a falling edge: with TAC 0x05 (bit 3) and the divider
                // at 0x0008, TIMA ticks once.
                divider = 0;
                tickTimaOnFall(before);
                break;
            }
            case 0x07: {
                boolean before = timerBit();
                // Changing TAC can cause an edge too: disabling the timer while the selected bit
                // is 1 counts as a fall.
                io[0x07] = v & 0x07;
                tickTimaOnFall(before);
                break;
            }
            case 0x0F: io[0x0F] = v & 0x1F; break;
            case 0x46:
                io[0x46] = v;
                for (int i = 0; i < 0xA0; i++) {
                    // The whole 160-byte copy happens at once, from (v << 8) onwards: 0xC1 copies
                    // C100-C19F.
                    oam[i] = (byte) readUnlocked(((v << 8) + i) & 0xFFFF);
                }
                break;
            default: io[r] = v;
        }
    }

    private int readJoypad() {
        int select = io[0x00] & 0x30;
        int low = 0x0F;
        // A select bit at 0 enables its group, and pressed keys read as 0. For example, Start held
        // with select 0x10 reads 0xD7.
        if ((select & 0x10) == 0) low &= ~(buttons & 0x0F);
        if ((select & 0x20) == 0) low &= ~(buttons >> 4);
        return 0xC0 | select | low;
    }

    public void setButton(int bit, boolean pressed) {
        int mask = 1 << bit;
        // Only a new press requests the interrupt; holding or releasing a key does not.
        if (pressed && (buttons & mask) == 0) {
            io[0x0F] |= 0x10;
        }
        buttons = pressed ? buttons | mask : buttons & ~mask;
    }

    /** The divider bit whose falling edge clocks TIMA, ANDed with the timer enable. */
    private boolean timerBit() {
        int tac = io[0x07];
        if ((tac & 0x04) == 0) return false;
        // TAC 0 selects bit 9, 1 selects bit 3, 2 selects bit 5 and 3 selects bit 7.
        int bit = (tac & 0x03) == 0 ? 9 : 1 + 2 * (tac & 0x03);
        return ((divider >> bit) & 1) != 0;
    }

    private void tickTimaOnFall(boolean before) {
        if (!before || timerBit()) return;
        // On overflow TIMA reloads from TMA and requests the timer interrupt in the same tick.
        if (io[0x05] == 0xFF) {
            io[0x05] = io[0x06];
            io[0x0F] |= 0x04;
        } else {
            io[0x05]++;
        }
    }

    public void step(int cycles) {
        // Stepping one cycle at a time makes sure no falling edge of the timer bit is skipped.
        for (int i = 0; i < cycles; i++) {
            boolean before = timerBit();
            divider = (divider + 1) & 0xFFFF;
            tickTimaOnFall(before);
        }
        ppu.step(cycles);
        apu.step(cycles);
    }

    public String debugState() {
        return String.format(Locale.US, "LCDC=%02X STAT=%02X LY=%02X IF=%02X IE=%02X DIV=%02X TIMA=%02X TMA=%02X TAC=%02X %s",
                io[0x40], io[0x41], io[0x44], io[0x0F] | 0xE0, ie, divider >> 8, io[0x05], io[0x06],
                io[0x07] | 0xF8, cartridge.debugBankState());
    }

    /** The field order here must match readState exactly. */
    public void writeState(DataOutput out) throws IOException {
        // Each io entry is written as one byte and the divider as an int, and readState reads them
        // back in that form.
        out.write(vram);
        out.write(wram);
        out.write(oam);
        out.write(hram);
        for (int value : io) {
            out.writeByte(value);
        }
        out.writeByte(ie);
        out.writeInt(divider);
        ppu.writeState(out);
    }

    public void readState(DataInput in) throws IOException {
        in.readFully(vram);
        in.readFully(wram);
        in.readFully(oam);
        in.readFully(hram);
        for (int i = 0; i < io.length; i++) {
            io[i] = in.readUnsignedByte();
        }
        ie = in.readUnsignedByte();
        // Masked so that a stored value outside 16 bits cannot break the DIV read.
        divider = in.readInt() & 0xFFFF;
        ppu.readState(in);
    }
}
