/*
 * Runs a fixed set of built-in emulator checks and returns a German text report with one pass or
 * fail line per check and a final tally. Each check builds its own synthetic ROM, Cartridge, Bus,
 * CPU, APU or GameBoy from scratch, so no state carries from one check to the next. The checks
 * drive the hardware through the same register writes a game would use and compare results through
 * eq or explicit IllegalStateExceptions. The closing note points to external test ROMs for real
 * accuracy validation.
 */
package de.solbero.emulator1908;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class AccuracySelfTest {
    private AccuracySelfTest() {}

    public static String run() {
        StringBuilder out = new StringBuilder("1908 Accuracy Diagnose v1.8\n");
        // Every check below adds one to total before it runs, so the tally reads, for example,
        // 10/11 when exactly one check fails.
        int pass = 0, total = 0;
        // Catching Throwable rather than only IllegalStateException means an array bounds error or
        // similar inside a check is also reported as that check's failure, and the remaining
        // checks still run.
        total++; try { checkMbc1(); pass++; out.append("✓ MBC1 Banking\n"); } catch (Throwable t) { out.append("✗ MBC1 Banking: ").append(t.getMessage()).append('\n'); }
        total++; try { checkMbc3Rtc(); pass++; out.append("✓ MBC3 Banking + RTC\n"); } catch (Throwable t) { out.append("✗ MBC3/RTC: ").append(t.getMessage()).append('\n'); }
        total++; try { checkJoyp(); pass++; out.append("✓ JOYP Matrix + IRQ\n"); } catch (Throwable t) { out.append("✗ JOYP: ").append(t.getMessage()).append('\n'); }
        total++; try { checkLcdAccess(); pass++; out.append("✓ VRAM/OAM LCD-Sperren\n"); } catch (Throwable t) { out.append("✗ LCD-Sperren: ").append(t.getMessage()).append('\n'); }
        total++; try { checkTimer(); pass++; out.append("✓ DIV/TIMA Flankentimer\n"); } catch (Throwable t) { out.append("✗ Timer: ").append(t.getMessage()).append('\n'); }
        total++; try { checkSerial(); pass++; out.append("✓ Test-ROM Serialausgabe\n"); } catch (Throwable t) { out.append("✗ Serial: ").append(t.getMessage()).append('\n'); }
        total++; try { checkCpuBasics(); pass++; out.append("✓ CPU Basisflags/ADD/HALT\n"); } catch (Throwable t) { out.append("✗ CPU Basis: ").append(t.getMessage()).append('\n'); }
        total++; try { checkApu(); pass++; out.append("✓ APU Pulse + PCM-Ausgabe\n"); } catch (Throwable t) { out.append("✗ APU: ").append(t.getMessage()).append('\n'); }
        total++; try { checkApuBootMute(); pass++; out.append("✓ APU Boot-Bleep-Sperre\n"); } catch (Throwable t) { out.append("✗ APU Boot-Bleep: ").append(t.getMessage()).append('\n'); }
        total++; try { checkSaveState(); pass++; out.append("✓ Save State Roundtrip\n"); } catch (Throwable t) { out.append("✗ Save State: ").append(t.getMessage()).append('\n'); }
        total++; try { checkBatterySram(); pass++; out.append("✓ Battery-SRAM Roundtrip\n"); } catch (Throwable t) { out.append("✗ Battery-SRAM: ").append(t.getMessage()).append('\n'); }
        out.append("\nErgebnis: ").append(pass).append('/').append(total).append(" interne Checks bestanden.");
        out.append("\nHinweis: Für echte Accuracy-Validierung weiterhin Blargg/Mooneye/DMG-acid2 verwenden.");
        return out.toString();
    }

    private static void checkMbc1() {
        byte[] rom = rom(0x10000, 1, 1, 0);
        // Filling bank 0 with zeros wipes the header that rom() just wrote, which is why
        // writeHeader is called again before loading.
        for (int bank = 0; bank < 4; bank++) for (int i = 0; i < 0x4000; i++) rom[bank * 0x4000 + i] = (byte) bank;
        writeHeader(rom, 1, 1, 0);
        Cartridge c = new Cartridge(); c.load(rom);
        eq(1, c.readRom(0x4000), "Startbank");
        c.writeControl(0x2000, 2); eq(2, c.readRom(0x4000), "Bank 2");
        // Selecting bank 0 for the switchable window is expected to map bank 1 instead.
        c.writeControl(0x2000, 0); eq(1, c.readRom(0x4000), "Bank 0 Alias");
    }

    private static void checkMbc3Rtc() throws Exception {
        byte[] r = rom(0x10000, 0x10, 1, 3);
        for (int bank = 0; bank < 4; bank++) for (int i = 0; i < 0x4000; i++) r[bank * 0x4000 + i] = (byte) bank;
        writeHeader(r, 0x10, 1, 3);
        Cartridge c = new Cartridge(); c.load(r);
        if (!c.isSupportedMapper()) throw new IllegalStateException("MBC3 nicht als unterstützt markiert");
        eq(1, c.readRom(0x4000), "MBC3 Startbank");
        c.writeControl(0x2000, 2); eq(2, c.readRom(0x4000), "MBC3 Bank 2");
        // Writing 0x0A to the 0x0000-0x1FFF range enables external RAM and the RTC registers;
        // without it the reads and writes through 0xA000 below would not reach them.
        c.writeControl(0x0000, 0x0A);
        c.writeControl(0x4000, 3); c.writeRam(0xA000, 0x5A); eq(0x5A, c.readRam(0xA000), "MBC3 RAM Bank 3");
        // Values 0x08-0x0C written to 0x4000 select an RTC register instead of a RAM bank, so each
        // following 0xA000 write goes to that register.
        c.writeControl(0x4000, 0x0C); c.writeRam(0xA000, 64);
        c.writeControl(0x4000, 0x0A); c.writeRam(0xA000, 12);
        c.writeControl(0x4000, 0x09); c.writeRam(0xA000, 34);
        c.writeControl(0x4000, 0x08); c.writeRam(0xA000, 56);
        // The 0 then 1 sequence on 0x6000 latches the clock, and the reads that follow are
        // expected to return the values just written.
        c.writeControl(0x6000, 0x00); c.writeControl(0x6000, 0x01);
        c.writeControl(0x4000, 0x08); eq(56, c.readRam(0xA000), "RTC Sekunden");
        c.writeControl(0x4000, 0x09); eq(34, c.readRam(0xA000), "RTC Minuten");
        c.writeControl(0x4000, 0x0A); eq(12, c.readRam(0xA000), "RTC Stunden");
        byte[] rtc = c.copyBatteryRtc();
        Cartridge restored = new Cartridge(); restored.load(r); restored.loadBatteryRtc(rtc);
        // The restored cartridge needs the same enable, latch and register-select writes, because
        // copyBatteryRtc only carries the clock data, not the mapper's control state.
        restored.writeControl(0x0000, 0x0A); restored.writeControl(0x6000, 0x00); restored.writeControl(0x6000, 0x01); restored.writeControl(0x4000, 0x08);
        eq(56, restored.readRam(0xA000), "RTC Persistenz");
    }

    private static void checkJoyp() {
        Cartridge c = new Cartridge(); c.load(rom(0x8000, 0, 0, 0));
        Bus b = new Bus(c);
        eq(0xCF, b.read8(0xFF00), "Postboot JOYP");
        b.write8(0xFF00, 0x20);
        // Bit 5 set and bit 4 clear in the 0x20 write selects the direction row; the low nibble
        // reads 0xF when nothing is pressed, because the lines are active-low.
        eq(0xEF, b.read8(0xFF00), "No direction pressed");
        b.setButton(0, true);
        // Pressing button index 0 must clear bit 0, giving 0xEF to 0xEE, and also set the joypad
        // bit 0x10 in IF (0xFF0F).
        eq(0xEE, b.read8(0xFF00), "Right active-low");
        if ((b.read8(0xFF0F) & 0x10) == 0) throw new IllegalStateException("Joypad IRQ fehlt");
    }

    private static void checkLcdAccess() {
        Cartridge c = new Cartridge(); c.load(rom(0x8000, 0, 0, 0));
        Bus b = new Bus(c);
        // A fresh Bus is expected to start in mode 2, where OAM is locked, so the write is dropped
        // and reads return 0xFF, while VRAM stays accessible.
        b.write8(0xFE00, 0x66); eq(0xFF, b.read8(0xFE00), "OAM Mode2");
        b.write8(0x8000, 0x33); eq(0x33, b.read8(0x8000), "VRAM Mode2");
        // After 80 T-cycles the PPU should be in mode 3, where VRAM is locked as well.
        b.step(80); b.write8(0x8000, 0x44); eq(0xFF, b.read8(0x8000), "VRAM Mode3");
        // Writing 0x11 to LCDC clears bit 7 and turns the LCD off, which lifts both locks; reading
        // 0x33 back proves the mode-3 write of 0x44 was discarded.
        b.write8(0xFF40, 0x11); eq(0x33, b.read8(0x8000), "VRAM value preserved");
        b.write8(0xFE00, 0x77); eq(0x77, b.read8(0xFE00), "OAM LCD off");
    }

    private static void checkTimer() {
        Cartridge c = new Cartridge(); c.load(rom(0x8000, 0, 0, 0));
        Bus b = new Bus(c);
        // TAC value 5 enables the timer (bit 2) with clock select 01, one TIMA increment per 16
        // T-cycles, so stepping 16 cycles from TIMA 0 must give exactly 1.
        b.write8(0xFF05, 0); b.write8(0xFF07, 5); b.step(16);
        eq(1, b.read8(0xFF05), "TIMA after 16 T-cycles");
    }

    private static void checkSerial() {
        Cartridge c = new Cartridge(); c.load(rom(0x8000, 0, 0, 0));
        Bus b = new Bus(c);
        // SC value 0x81 starts a transfer (bit 7) on the internal clock (bit 0); the byte written
        // to SB is expected in the serial log right away, without any stepping.
        b.write8(0xFF01, 'P'); b.write8(0xFF02, 0x81);
        if (!"P".equals(b.getSerialLog())) throw new IllegalStateException("Serialtext fehlt");
    }


    private static void checkCpuBasics() {
        byte[] r = rom(0x8000, 0, 0, 0);
        // Bytes at 0x100 encode LD A,0x0F; ADD A,1; HALT, and the checks below assume execution
        // starts there.
        r[0x100]=0x3E; r[0x101]=0x0F; r[0x102]=(byte)0xC6; r[0x103]=1; r[0x104]=0x76;
        writeHeader(r, 0, 0, 0);
        Cartridge c = new Cartridge(); c.load(r); Bus b = new Bus(c); CPU cpu = new CPU(b);
        cpu.step(); cpu.step(); cpu.step();
        eq(0x10, cpu.getA(), "ADD result");
        // 0x0F + 1 = 0x10 carries out of the low nibble, so only the half-carry flag 0x20 is set;
        // Z, N and C stay clear.
        eq(0x20, cpu.getF(), "ADD flags");
        if (!cpu.isHalted()) throw new IllegalStateException("HALT fehlt");
    }

    private static void checkSaveState() throws Exception {
        byte[] r = rom(0x8000, 0, 0, 0);
        // NOP followed by JP 0x0100 loops forever, giving the machine steady work across frames
        // without touching anything else.
        r[0x100]=0x00; r[0x101]=(byte)0xC3; r[0x102]=0x00; r[0x103]=0x01;
        writeHeader(r, 0, 0, 0);
        GameBoy g = new GameBoy(r);
        for (int i = 0; i < 3; i++) g.runFrameFast(1_000_000L);
        long frames = g.getTotalFrames();
        String cpu = g.snapshotDiagnostic(true).state;
        int[] picture = g.copyFrame();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        g.saveState(out);
        // Running two more frames after saving moves the frame counter, CPU state and picture away
        // from the snapshot, so matching values after loadState show that the snapshot was
        // restored.
        for (int i = 0; i < 2; i++) g.runFrameFast(1_000_000L);
        g.loadState(new ByteArrayInputStream(out.toByteArray()));
        if (g.getTotalFrames() != frames) throw new IllegalStateException("Framezähler nicht restauriert");
        if (!cpu.equals(g.snapshotDiagnostic(true).state)) throw new IllegalStateException("CPU-Zustand nicht restauriert");
        if (!Arrays.equals(picture, g.copyFrame())) throw new IllegalStateException("PPU-Bild nicht restauriert");
    }


    private static void checkBatterySram() throws Exception {
        byte[] r = rom(0x10000, 3, 1, 2); // MBC1+RAM+BATTERY, 8 KiB
        Cartridge first = new Cartridge();
        first.load(r);
        if (!first.hasBatteryBackedRam()) throw new IllegalStateException("Batterie-Cartridge nicht erkannt");
        first.writeControl(0x0000, 0x0A);
        first.writeRam(0xA123, 0x5A);
        first.resetMapper();
        // RAM is enabled again after resetMapper so the read does not depend on the enable state
        // surviving the reset.
        first.writeControl(0x0000, 0x0A);
        eq(0x5A, first.readRam(0xA123), "SRAM nach Reset");
        byte[] persisted = first.copyBatteryRam();
        Cartridge second = new Cartridge();
        second.load(r);
        // The second cartridge gets only the copied SRAM bytes, so reading 0x5A back shows the
        // value travels through copyBatteryRam and loadBatteryRam alone.
        second.loadBatteryRam(persisted);
        second.writeControl(0x0000, 0x0A);
        eq(0x5A, second.readRam(0xA123), "SRAM nach Neustart");
    }

    private static void checkApuBootMute() {
        int[] io = new int[128];
        // The register array is indexed by offset from 0xFF00; channel 1 and the master control
        // registers are preset here without any APU write, so no trigger has occurred.
        io[0x11]=0xBF; io[0x12]=0xF3; io[0x13]=0x00; io[0x14]=0xBF;
        io[0x24]=0x77; io[0x25]=0x11; io[0x26]=0xF1;
        APU a = new APU(io); a.step(12000);
        short[] inherited = a.drainPcm(4096);
        for (short v : inherited) if (v != 0) throw new IllegalStateException("geerbter Boot-Kanal ist hörbar");
        // Writing 0x87 to offset 0x14 sets the trigger bit 7, which must make the same preset
        // channel audible.
        a.write(0x14, 0x87); a.step(20000);
        short[] triggered = a.drainPcm(4096); boolean nonzero=false;
        for (short v : triggered) if (v != 0) { nonzero=true; break; }
        if (!nonzero) throw new IllegalStateException("echter Trigger bleibt stumm");
    }

    private static void checkApu() {
        int[] io = new int[128]; APU a = new APU(io);
        // Channel 1 is configured first and triggered last with 0x87 on offset 0x14; NR51 value
        // 0x11 routes channel 1 to both outputs.
        a.write(0x24, 0x77); a.write(0x25, 0x11); a.write(0x11, 0x80); a.write(0x12, 0xF3); a.write(0x13, 0x40); a.write(0x14, 0x87); a.step(20000);
        // Both an empty buffer and a buffer holding only zeros count as failure.
        short[] pcm = a.drainPcm(4096); if (pcm.length == 0) throw new IllegalStateException("kein PCM erzeugt"); boolean nonzero=false; for (short v:pcm) if (v!=0) { nonzero=true; break; }
        if (!nonzero) throw new IllegalStateException("PCM bleibt stumm");
    }

    /**
     * The array comes back zero-filled apart from the header fields and checksum.
     */
    private static byte[] rom(int size, int type, int romCode, int ramCode) { byte[] r = new byte[size]; writeHeader(r, type, romCode, ramCode); return r; }

    private static void writeHeader(byte[] r, int type, int romCode, int ramCode) {
        byte[] title = "1908TEST".getBytes();
        for (int i = 0; i < title.length; i++) r[0x134 + i] = title[i];
        r[0x147] = (byte) type; r[0x148] = (byte) romCode; r[0x149] = (byte) ramCode;
        // The header checksum subtracts each byte plus one over 0x134-0x14C, kept to 8 bits; for
        // example, starting at 0, a first byte 0x31 gives (0 - 0x31 - 1) & 255 = 0xCE.
        int x = 0; for (int i = 0x134; i <= 0x14C; i++) x = (x - (r[i] & 255) - 1) & 255; r[0x14D] = (byte) x;
    }
    /**
     * Only the low 16 bits of both values are compared, so an actual 0x10010 would pass for an
     * expected 0x10; the message prints both in hex.
     */
    private static void eq(int expected, int actual, String what) { if ((expected & 0xFFFF) != (actual & 0xFFFF)) throw new IllegalStateException(what + " erwartet " + Integer.toHexString(expected) + " bekam " + Integer.toHexString(actual)); }
}
