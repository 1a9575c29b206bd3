/*
 * Wraps one emulated machine, built in the order cartridge, bus, CPU, since each part takes the
 * one before it. The run methods call cpu.step repeatedly. They stop when the PPU reports a
 * finished frame, when a step or cycle budget runs out, or once the CPU reports an error.
 * totalFrames is counted across all of them. Save states are written as a header followed by
 * cartridge, bus and CPU sections, and loadState reads them back in exactly that order. Frame,
 * audio and battery-data calls pass straight through to the PPU, APU and cartridge.
 */
package de.solbero.emulator1908;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class GameBoy {
    public static final int AUDIO_SAMPLE_RATE = 44100;

    /**
     * Header values that loadState checks; it accepts versions 1 through STATE_VERSION.
     */
    private static final int STATE_MAGIC = 0x1908B0A1;
    private static final int STATE_VERSION = 2;

    private final Cartridge cartridge;
    private final Bus bus;
    private final CPU cpu;
    /**
     * Frames completed by all run methods together. reset clears it and loadState restores it.
     */
    private long totalFrames;

    public GameBoy(byte[] rom) {
        cartridge = new Cartridge();
        cartridge.load(rom);
        bus = new Bus(cartridge);
        cpu = new CPU(bus);
    }

    public void reset() {
        cartridge.resetMapper();
        bus.reset();
        cpu.resetPostBoot();
        totalFrames = 0L;
    }

    public void setButton(int bit, boolean pressed) {
        bus.setButton(bit, pressed);
    }

    /** Runs at most one display frame. */
    public RunResult runFrame(long stepLimit) {
        long steps = 0;
        long cycles = 0;
        PPU ppu = bus.getPpu();
        // Drops any frame flag left over from an earlier call, so only a frame finished during
        // this call ends the loop.
        ppu.consumeFrameReady();
        // A non-empty CPU error stops the loop before the next step, so once an error is set,
        // later calls return with no steps.
        while (steps < stepLimit && cpu.getLastError().isEmpty()) {
            cycles += cpu.step();
            steps++;
            if (ppu.consumeFrameReady()) {
                totalFrames++;
                // Returns on the first finished frame, so at most one frame is run per call.
                return result(steps, cycles, true);
            }
        }
        return result(steps, cycles, false);
    }


    /**
     * Fast variant of runFrame().
     *
     * Only reports whether a frame was reached, without building a RunResult,
     * register dump or serial-test text.
     */
    public boolean runFrameFast(long stepLimit) {
        long steps = 0;
        PPU ppu = bus.getPpu();
        ppu.consumeFrameReady();
        while (steps < stepLimit && cpu.getLastError().isEmpty()) {
            cpu.step();
            steps++;
            if (ppu.consumeFrameReady()) {
                totalFrames++;
                return true;
            }
        }
        return false;
    }

    public String getLastError() {
        return cpu.getLastError();
    }

    /**
     * Reports the current state with zero steps and cycles.
     */
    public RunResult snapshotDiagnostic(boolean frameReached) {
        return result(0, 0, frameReached);
    }

    /** Approximate one second of emulated time. */
    public RunResult runApproxSecond() {
        long cycles = 0;
        long steps = 0;
        boolean frame = false;
        PPU ppu = bus.getPpu();
        // 4,194,304 cycles stand for one emulated second, with 2,000,000 steps as a second cap.
        // Unlike runFrame, any pending frame flag is not cleared first. The loop keeps going past
        // frames, so totalFrames can grow by many.
        while (cycles < 4_194_304L && steps < 2_000_000L && cpu.getLastError().isEmpty()) {
            cycles += cpu.step();
            steps++;
            if (ppu.consumeFrameReady()) {
                totalFrames++;
                frame = true;
            }
        }
        return result(steps, cycles, frame);
    }

    /** Runs until the cycle budget is used up or the serial log reports Passed/Failed. */
    public RunResult runTestBudget(long maxCycles) {
        long cycles = 0;
        long steps = 0;
        boolean frame = false;
        PPU ppu = bus.getPpu();
        while (cycles < maxCycles && steps < 10_000_000L && cpu.getLastError().isEmpty()) {
            cycles += cpu.step();
            steps++;
            if (ppu.consumeFrameReady()) {
                totalFrames++;
                frame = true;
            }
            // The whole log is searched after every step. If it already contains either word,
            // later calls stop after a single step.
            String s = bus.getSerialLog();
            if (s.contains("Passed") || s.contains("Failed")) {
                break;
            }
        }
        return result(steps, cycles, frame);
    }

    private RunResult result(long steps, long cycles, boolean frame) {
        // Builds the register dump, hardware text and serial log on each call; runFrameFast avoids
        // this cost.
        return new RunResult(steps, cycles, frame, totalFrames, cpu.getLastError(), cpu.dumpState(), bus.debugState(), bus.getSerialLog());
    }

    /** Returns the internal frame buffer. Callers must not modify it. */
    public int[] getFrame() {
        return bus.getPpu().getFrame();
    }

    /** Returns a copy of the current frame. */
    public int[] copyFrame() {
        return bus.getPpu().getFrame().clone();
    }

    public void copyFrameInto(int[] target) {
        // 23040 is 160 × 144 pixels; a null or shorter target is ignored without error.
        if (target != null && target.length >= 23040) {
            System.arraycopy(bus.getPpu().getFrame(), 0, target, 0, 23040);
        }
    }

    public long getTotalFrames() {
        return totalFrames;
    }

    /**
     * The stream is flushed but not closed, so the caller still owns it.
     */
    public void saveState(OutputStream raw) throws IOException {
        DataOutputStream data = new DataOutputStream(raw);
        data.writeInt(STATE_MAGIC);
        data.writeInt(STATE_VERSION);
        data.writeLong(cartridge.getRomCrc32());
        data.writeLong(totalFrames);
        cartridge.writeState(data);
        bus.writeState(data);
        cpu.writeState(data);
        data.flush();
    }

    public void loadState(InputStream raw) throws IOException {
        DataInputStream data = new DataInputStream(raw);
        // The magic number, version and ROM CRC are all checked before any state is changed. A
        // state from a different ROM is rejected untouched.
        if (data.readInt() != STATE_MAGIC) {
            throw new IOException("Keine gültige 1908-Emulator-Save-State-Datei.");
        }
        int version = data.readInt();
        if (version < 1 || version > STATE_VERSION) {
            throw new IOException("Save-State-Version wird nicht unterstützt.");
        }
        long crc = data.readLong();
        if (crc != cartridge.getRomCrc32()) {
            throw new IOException("Save State gehört zu einer anderen ROM.");
        }
        // From here on, fields are overwritten section by section; if a later read throws, the
        // earlier sections already hold loaded values.
        totalFrames = data.readLong();
        // Only the cartridge section receives the version number, so it alone reads
        // format-dependent data here.
        cartridge.readState(data, version);
        bus.readState(data);
        cpu.readState(data);
    }

    public long getRomCrc32() {
        return cartridge.getRomCrc32();
    }

    public boolean hasBatteryBackedRam() {
        return cartridge.hasBatteryBackedRam();
    }

    public byte[] copyBatteryRam() {
        return cartridge.copyBatteryRam();
    }

    public void loadBatteryRam(byte[] data) throws IOException {
        cartridge.loadBatteryRam(data);
    }

    public int getBatteryRamSize() {
        // Reports 0 when the cartridge RAM is not battery-backed, even if the cartridge has RAM.
        return cartridge.hasBatteryBackedRam() ? cartridge.getRamSize() : 0;
    }

    public boolean hasBatteryBackedRtc() {
        return cartridge.hasBatteryBackedRtc();
    }

    public byte[] copyBatteryRtc() throws IOException {
        return cartridge.copyBatteryRtc();
    }

    public void loadBatteryRtc(byte[] data) throws IOException {
        cartridge.loadBatteryRtc(data);
    }

    /** True when the cartridge has battery-backed RAM or RTC. */
    public boolean hasPersistentCartridgeData() {
        return hasBatteryBackedRam() || hasBatteryBackedRtc();
    }

    /** State key derived from the ROM CRC32. */
    public String getStateKey() {
        // Eight uppercase hex digits, zero-padded; a CRC of 0x1A2B gives "00001A2B".
        return String.format(Locale.US, "%08X", cartridge.getRomCrc32());
    }

    /** Drains queued PCM samples from the APU. */
    public short[] drainAudioPcm(int maximumShorts) {
        return bus.getApu().drainPcm(maximumShorts);
    }

    /** Variant that fills the given buffer instead of allocating a new one. */
    public int drainAudioPcm(short[] target, int maximumShorts) {
        return bus.getApu().drainPcm(target, maximumShorts);
    }

    /** Discards queued audio. */
    public void clearAudioPcm() {
        bus.getApu().clearPcm();
    }

    public int getBufferedAudioFrames() {
        return bus.getApu().bufferedStereoFrames();
    }

    public String cartridgeInfo() {
        // The outer format uses the default locale for the %,d grouping, while the RAM size line
        // is formatted with Locale.US.
        return String.format(
                "Titel: %s\nROM: %,d Bytes\nCartridge-Typ: 0x%02X\nROM-Code: 0x%02X\nRAM-Code: 0x%02X\nHeader-Checksum: %s\nMapper-Support: %s\nBattery-SRAM: %s\nMBC3-RTC: %s",
                cartridge.getTitle(),
                cartridge.getRomSize(),
                cartridge.getCartridgeType(),
                cartridge.getRomSizeCode(),
                cartridge.getRamSizeCode(),
                cartridge.isHeaderChecksumValid() ? "OK" : "FEHLER",
                cartridge.isSupportedMapper() ? "ja" : "noch nicht",
                cartridge.hasBatteryBackedRam()
                        ? String.format(Locale.US, "ja (%,d Bytes)", cartridge.getRamSize())
                        : "nein",
                cartridge.hasBatteryBackedRtc() ? "ja" : "nein");
    }

    /** Runs the built-in accuracy self test. */
    public static String internalDiagnostics() {
        return AccuracySelfTest.run();
    }

    /**
     * Immutable snapshot of one run call plus the machine's text dumps at that moment.
     */
    public static final class RunResult {
        public final long steps;
        public final long cycles;
        public final boolean frameReached;
        public final long totalFrames;
        public final String error;
        public final String state;
        public final String hardware;
        public final String serial;

        RunResult(long steps, long cycles, boolean frameReached, long totalFrames, String error,
                  String state, String hardware, String serial) {
            this.steps = steps;
            this.cycles = cycles;
            this.frameReached = frameReached;
            this.totalFrames = totalFrames;
            this.error = error;
            this.state = state;
            this.hardware = hardware;
            this.serial = serial;
        }

        public String text() {
            StringBuilder b = new StringBuilder();
            b.append("Befehle: ").append(steps).append('\n')
                    .append("CPU-Zyklen: ").append(cycles).append('\n')
                    .append("Frame erreicht: ").append(frameReached ? "ja" : "nein").append('\n')
                    .append("Frames gesamt: ").append(totalFrames).append('\n');
            if (error != null && !error.isEmpty()) {
                b.append('\n').append(error).append('\n');
            }
            b.append('\n').append(state).append("\n\n").append("Hardware:\n").append(hardware);
            if (serial != null && !serial.isEmpty()) {
                // Keeps only the last 2000 characters; a 2500-character log shows characters 500
                // to 2499.
                String clipped = serial.length() > 2000 ? serial.substring(serial.length() - 2000) : serial;
                b.append("\n\n").append("Test-ROM Serial:\n").append(clipped);
            }
            return b.toString();
        }
    }
}
