/*
 * Emulates a Game Boy cartridge for ROM-only, MBC1 and MBC3 types. load copies the image, records
 * its CRC-32, title and header codes, sizes external RAM from the RAM code, and resets the clock
 * and mapper. Afterwards reads of 0x0000–0x7FFF go to readRom, writes there go to writeControl,
 * and accesses to 0xA000–0xBFFF go to readRam and writeRam. The bank registers that writeControl
 * sets decide which ROM bank, RAM bank or MBC3 clock register those calls reach. The MBC3 clock is
 * a seconds counter that syncRtc advances from the wall clock before each read, latch, write or
 * save, and battery RAM, the clock and the full mapper state can be exported and restored as byte
 * streams.
 */
package de.solbero.emulator1908;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Cartridge / MBC-Unterstützung.
 *
 * <p>Unterstützt ROMs ohne Bank Controller, MBC1 sowie MBC3 (optional mit RTC).
 * Die RTC wird gegen Echtzeit fortgeschrieben und kann als Byte-Block gesichert
 * und wieder geladen werden.</p>
 */
public final class Cartridge {
    private static final long RTC_DAY_SECONDS = 24L * 60L * 60L;
    /**
     * The day counter has 9 bits (days 0–511), so the clock wraps every 512 × 86,400 = 44,236,800
     * seconds.
     */
    private static final long RTC_PERIOD_SECONDS = 512L * RTC_DAY_SECONDS;
    /**
     * Written at the head of the exported clock block; loadBatteryRtc rejects a block whose magic
     * or version differs.
     */
    private static final int RTC_PERSIST_MAGIC = 0x52544331; // RTC1
    private static final int RTC_PERSIST_VERSION = 1;

    /**
     * Both arrays stay empty until load, so readRom and readRam return 0xFF instead of indexing
     * outside them.
     */
    private byte[] rom = new byte[0];
    private byte[] ram = new byte[0];
    private long romCrc32;

    private int cartridgeType;
    private int romSizeCode;
    private int ramSizeCode;
    private String title = "";

    private boolean ramEnabled;
    /**
     * MBC1 low bank register, stored raw; a zero is corrected only when the bank is computed.
     */
    private int romBankLow5 = 1;
    /**
     * Two bits that are used as upper ROM bank bits, or in mode 1 also as the RAM bank and
     * fixed-window bank.
     */
    private int bankHigh2;
    private int bankingMode;
    private long mapperWrites;

    private int mbc3RomBank = 1;
    /**
     * Values 0–3 select a RAM bank and 0x08–0x0C select a clock register; any other value makes
     * the 0xA000 window read 0xFF and ignore writes.
     */
    private int mbc3RamRtcSelect;
    /**
     * Starts at 0xFF so that a first write of 0x01 does not latch; a latch needs a 0x00 written
     * before it.
     */
    private int mbc3LastLatchWrite = 0xFF;
    /**
     * Clock time in seconds, kept in the range 0 to just under 512 days.
     */
    private long rtcSeconds;
    /**
     * Wall-clock milliseconds up to which rtcSeconds has been advanced; a value of zero or less is
     * treated as unset by syncRtc.
     */
    private long rtcLastUpdateMillis;
    private boolean rtcHalt;
    private boolean rtcCarry;
    /**
     * While true, clock reads return the snapshot below rather than live time; only load,
     * resetMapper and loadBatteryRtc clear it.
     */
    private boolean rtcLatched;
    private int rtcLatchedSec;
    private int rtcLatchedMin;
    private int rtcLatchedHour;
    private int rtcLatchedDayLow;
    private int rtcLatchedDayHigh;

    public void load(byte[] data) {
        // 0x150 bytes cover the whole header, so the fixed reads of bytes 0x134–0x14D below stay
        // in range.
        if (data == null || data.length < 0x150) {
            throw new IllegalArgumentException("Datei ist zu klein für eine Game-Boy-ROM.");
        }
        rom = Arrays.copyOf(data, data.length);

        CRC32 crc32 = new CRC32();
        crc32.update(rom, 0, rom.length);
        romCrc32 = crc32.getValue();

        // Scans at most bytes 0x134–0x143 and stops at the first byte outside 0x20–0x7E; for
        // example "ABC" followed by 0x00 gives titleEnd 0x137 and a three-character title.
        int titleEnd = 0x134;
        while (titleEnd <= 0x143) {
            int value = rom[titleEnd] & 0xFF;
            if (value == 0 || value < 0x20 || value > 0x7E) {
                break;
            }
            titleEnd++;
        }
        title = new String(rom, 0x134, titleEnd - 0x134, StandardCharsets.US_ASCII);
        cartridgeType = rom[0x147] & 0xFF;
        romSizeCode = rom[0x148] & 0xFF;
        ramSizeCode = rom[0x149] & 0xFF;
        // Unknown RAM codes give an empty array, and a fresh array starts zeroed.
        ram = new byte[ramBytesFromCode(ramSizeCode)];
        rtcSeconds = 0L;
        // The clock restarts at zero, anchored to the current time.
        rtcLastUpdateMillis = System.currentTimeMillis();
        rtcHalt = false;
        rtcCarry = false;
        rtcLatched = false;
        resetMapper();
    }

    /**
     * Restores the power-on bank registers and clears the latch, without touching ROM, RAM
     * contents or clock time.
     */
    public void resetMapper() {
        ramEnabled = false;
        romBankLow5 = 1;
        bankHigh2 = 0;
        bankingMode = 0;
        mbc3RomBank = 1;
        mbc3RamRtcSelect = 0;
        mbc3LastLatchWrite = 0xFF;
        rtcLatched = false;
        mapperWrites = 0;
    }

    /**
     * Header RAM code to bytes; code 0x05 (64 KiB) is smaller than code 0x04 (128 KiB).
     */
    private int ramBytesFromCode(int code) {
        switch (code) {
            case 0x01: return 2 * 1024;
            case 0x02: return 8 * 1024;
            case 0x03: return 32 * 1024;
            case 0x04: return 128 * 1024;
            case 0x05: return 64 * 1024;
            default: return 0;
        }
    }

    private boolean isMbc1() {
        return cartridgeType == 0x01 || cartridgeType == 0x02 || cartridgeType == 0x03;
    }

    private boolean isMbc3() {
        // Types 0x0F–0x13 use the MBC3 mapping; of these, only 0x0F and 0x10 reach the clock
        // registers.
        return cartridgeType >= 0x0F && cartridgeType <= 0x13;
    }

    private boolean hasMbc3Rtc() {
        return cartridgeType == 0x0F || cartridgeType == 0x10;
    }

    /**
     * Unsupported types are still read by readRom's flat fallback, and writeControl ignores their
     * writes.
     */
    public boolean isSupportedMapper() {
        return cartridgeType == 0x00 || isMbc1() || isMbc3();
    }

    private int romBanks() {
        // Rounds up to 16 KiB banks; for example a 40 KiB image gives 3 banks, and a 0x150-byte
        // image gives 1.
        return Math.max(1, (rom.length + 0x3FFF) / 0x4000);
    }

    // Rohwerte vom Spiel werden intern anhand der tatsächlich vorhandenen ROM-Größe übersetzt.
    private int normalizeBank(int bank) {
        // A one-bank image always maps bank 0; otherwise the bank wraps, so bank 5 on a 4-bank ROM
        // becomes 1.
        int banks = romBanks();
        if (banks <= 1) {
            return 0;
        }
        int result = bank % banks;
        return result < 0 ? result + banks : result;
    }

    private int switchableBankMbc1() {
        // Joins the five low bits and two high bits into a 7-bit bank; for example low5=0x03 and
        // high2=1 give 0x23.
        int bank = (romBankLow5 & 0x1F) | ((bankHigh2 & 0x03) << 5);
        // Only the low five bits are tested, so 0x20 becomes 0x21, and 0x20, 0x40 and 0x60 are
        // never requested from normalizeBank.
        if ((bank & 0x1F) == 0) {
            bank++;
        }
        return normalizeBank(bank);
    }

    private int fixedBankMbc1() {
        // In mode 0 the lower window is always bank 0; in mode 1 it shows 0x00, 0x20, 0x40 or
        // 0x60, wrapped to the ROM size, so high2=1 on a 32-bank ROM gives bank 0.
        if (bankingMode == 0) {
            return 0;
        }
        return normalizeBank((bankHigh2 & 0x03) << 5);
    }

    private int switchableBankMbc3() {
        // Seven bits, with 0 read as bank 1.
        int bank = mbc3RomBank & 0x7F;
        if (bank == 0) {
            bank = 1;
        }
        return normalizeBank(bank);
    }

    /**
     * Liest ein Byte aus dem ROM.
     *
     * @param address 15-Bit-ROM-Zieladresse
     * @return Byte oder 0xFF bei Adressen außerhalb der ROM-Daten
     */
    public int readRom(int address) {
        // MBC1 maps both 16 KiB windows, MBC3 maps only the upper window, and other types read
        // flat, so their bytes past 0x7FFF cannot be reached. For example, MBC1 address 0x4123
        // with bank 3 maps to 3 × 0x4000 + 0x123 = 0xC123.
        int address15 = address & 0x7FFF;
        if (isMbc1()) {
            int mapped;
            if (address15 < 0x4000) {
                mapped = fixedBankMbc1() * 0x4000 + address15;
            } else {
                mapped = switchableBankMbc1() * 0x4000 + (address15 - 0x4000);
            }
            // Mapped offsets past the end of the image read as 0xFF.
            return mapped >= 0 && mapped < rom.length ? rom[mapped] & 0xFF : 0xFF;
        }
        if (isMbc3()) {
            int mapped = address15;
            if (address15 >= 0x4000) {
                mapped = switchableBankMbc3() * 0x4000 + (address15 - 0x4000);
            }
            return mapped >= 0 && mapped < rom.length ? rom[mapped] & 0xFF : 0xFF;
        }
        return address15 < rom.length ? rom[address15] & 0xFF : 0xFF;
    }

    /**
     * Verarbeitet Mapper-Schreibzugriffe im ROM-Adressbereich.
     *
     * @param address 15-Bit-Zieladresse des Schreibzugriffs
     * @param value gesendeter Wert
     */
    public void writeControl(int address, int value) {
        // The four 0x2000-byte ranges select RAM enable, ROM bank, upper bits or RAM/clock select,
        // and mode or latch.
        int address15 = address & 0x7FFF;
        int data = value & 0xFF;
        if (isMbc1()) {
            // Counts each control write for debug output and state; non-MBC types return without
            // any effect.
            mapperWrites++;
            if (address15 < 0x2000) {
                // Only a low nibble of 0x0A enables RAM, so 0x0A and 0x1A enable it while 0x00
                // disables it.
                ramEnabled = (data & 0x0F) == 0x0A;
            } else if (address15 < 0x4000) {
                romBankLow5 = data & 0x1F;
            } else if (address15 < 0x6000) {
                bankHigh2 = data & 0x03;
            } else {
                bankingMode = data & 0x01;
            }
            return;
        }
        if (isMbc3()) {
            mapperWrites++;
            if (address15 < 0x2000) {
                ramEnabled = (data & 0x0F) == 0x0A;
            } else if (address15 < 0x4000) {
                // Unlike MBC1, the zero-to-one correction is applied here when the value is
                // written.
                mbc3RomBank = data & 0x7F;
                if (mbc3RomBank == 0) {
                    mbc3RomBank = 1;
                }
            } else if (address15 < 0x6000) {
                // The full byte is kept; readRam and writeRam decide whether it names a RAM bank
                // or a clock register.
                mbc3RamRtcSelect = data;
            } else {
                // MBC3 fixiert echte RTC-Register beim Übergang 0 -> 1 in Latch-Registern.
                if (hasMbc3Rtc() && mbc3LastLatchWrite == 0x00 && data == 0x01) {
                    latchRtc();
                }
                // Each write is recorded, so the sequence 0x00, 0x01, 0x01 latches only once.
                mbc3LastLatchWrite = data;
            }
        }
    }

    /**
     * Uses a RAM bank only in mode 1, wrapped to 8 KiB banks; 32 KiB RAM with high2=2 gives bank
     * 2, while 8 KiB or 2 KiB RAM always gives bank 0.
     */
    private int effectiveRamBankMbc1() {
        if (!isMbc1() || bankingMode == 0) {
            return 0;
        }
        int banks = Math.max(1, ram.length / 0x2000);
        return (bankHigh2 & 0x03) % banks;
    }

    private int effectiveRamBankMbc3() {
        int banks = Math.max(1, ram.length / 0x2000);
        return (mbc3RamRtcSelect & 0x03) % banks;
    }

    /**
     * Checks run in order: the enable gate for mappers, then the 0xA000–0xBFFF window, then
     * clock-or-RAM selection.
     */
    public int readRam(int address) {
        // Ohne Mapper ist das externe RAM immer zugänglich.
        if ((isMbc1() || isMbc3()) && !ramEnabled) {
            return 0xFF;
        }
        // Offset inside the 8 KiB window; any address outside 0xA000–0xBFFF reads 0xFF.
        int offset = (address & 0xFFFF) - 0xA000;
        if (offset < 0 || offset >= 0x2000) {
            return 0xFF;
        }
        if (isMbc3()) {
            // 0x08 is seconds, 0x09 minutes, 0x0A hours, 0x0B the low day byte and 0x0C day bit 8
            // with halt and carry flags.
            if (mbc3RamRtcSelect >= 0x08 && mbc3RamRtcSelect <= 0x0C) {
                return hasMbc3Rtc() ? readRtcRegister(mbc3RamRtcSelect) : 0xFF;
            }
            // Select values 0x04–0x07 and those above 0x0C reach neither RAM nor the clock.
            if (mbc3RamRtcSelect > 0x03 || ram.length == 0) {
                return 0xFF;
            }
            int mapped = effectiveRamBankMbc3() * 0x2000 + offset;
            // With 2 KiB RAM, offsets 0x800 and above fail this check and read 0xFF.
            return mapped >= 0 && mapped < ram.length ? ram[mapped] & 0xFF : 0xFF;
        }
        if (ram.length == 0) {
            return 0xFF;
        }
        int mapped = effectiveRamBankMbc1() * 0x2000 + offset;
        return mapped >= 0 && mapped < ram.length ? ram[mapped] & 0xFF : 0xFF;
    }

    /**
     * Follows the same gating and mapping as readRam; writes that reach nothing are dropped
     * without error.
     */
    public void writeRam(int address, int value) {
        // Ohne Mapper ist das externe RAM immer zugänglich.
        if ((isMbc1() || isMbc3()) && !ramEnabled) {
            return;
        }
        int offset = (address & 0xFFFF) - 0xA000;
        if (offset < 0 || offset >= 0x2000) {
            return;
        }
        int data = value & 0xFF;
        if (isMbc3()) {
            if (mbc3RamRtcSelect >= 0x08 && mbc3RamRtcSelect <= 0x0C) {
                if (hasMbc3Rtc()) {
                    writeRtcRegister(mbc3RamRtcSelect, data);
                }
                return;
            }
            if (mbc3RamRtcSelect > 0x03 || ram.length == 0) {
                return;
            }
            int mapped = effectiveRamBankMbc3() * 0x2000 + offset;
            if (mapped >= 0 && mapped < ram.length) {
                ram[mapped] = (byte) data;
            }
            return;
        }
        if (ram.length == 0) {
            return;
        }
        int mapped = effectiveRamBankMbc1() * 0x2000 + offset;
        if (mapped >= 0 && mapped < ram.length) {
            ram[mapped] = (byte) data;
        }
    }

    /**
     * Adds only whole elapsed seconds and moves the anchor by exactly that much, so leftover
     * milliseconds carry into the next sync. For example, 2,750 ms elapsed adds 2 s and leaves 750
     * ms pending.
     */
    private void syncRtc() {
        if (!hasMbc3Rtc()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (rtcLastUpdateMillis <= 0L) {
            rtcLastUpdateMillis = now;
            return;
        }
        // While halted, the anchor follows the current time so that halted time is never counted
        // later.
        if (rtcHalt) {
            rtcLastUpdateMillis = now;
            return;
        }
        long deltaMillis = now - rtcLastUpdateMillis;
        // If the wall clock went backwards, the anchor is reset and clock time is left unchanged.
        if (deltaMillis < 0L) {
            rtcLastUpdateMillis = now;
            return;
        }
        long deltaSeconds = deltaMillis / 1000L;
        if (deltaSeconds > 0L) {
            addRtcSeconds(deltaSeconds);
            rtcLastUpdateMillis += deltaSeconds * 1000L;
        }
    }

    /**
     * Passing the 512-day period wraps the count and sets carry; for example 44,236,790 + 20 gives
     * 10 with carry set. Carry stays set until it is written through register 0x0C or reloaded.
     */
    private void addRtcSeconds(long seconds) {
        if (seconds <= 0L) {
            return;
        }
        long total = rtcSeconds + seconds;
        if (total >= RTC_PERIOD_SECONDS) {
            rtcCarry = true;
            total %= RTC_PERIOD_SECONDS;
        }
        rtcSeconds = total;
    }

    /**
     * Splits the seconds into fields; 90,061 s is 1 day, 1 hour, 1 minute and 1 second.
     */
    private int liveRtcRegister(int register) {
        syncRtc();
        long days = rtcSeconds / RTC_DAY_SECONDS;
        long dayRemainder = rtcSeconds % RTC_DAY_SECONDS;
        int hour = (int) (dayRemainder / 3600L);
        int minute = (int) ((dayRemainder / 60L) % 60L);
        int second = (int) (dayRemainder % 60L);
        switch (register) {
            case 0x08: return second;
            case 0x09: return minute;
            case 0x0A: return hour;
            // Day 300 gives 0x0B = 44 and bit 0 of 0x0C = 1; in 0x0C, bit 6 is halt and bit 7 is
            // carry.
            case 0x0B: return (int) (days & 0xFFL);
            case 0x0C:
                return ((int) ((days >> 8) & 0x01L))
                        | (rtcHalt ? 0x40 : 0x00)
                        | (rtcCarry ? 0x80 : 0x00);
            default: return 0xFF;
        }
    }

    private int readRtcRegister(int register) {
        if (!rtcLatched) {
            return liveRtcRegister(register);
        }
        switch (register) {
            case 0x08: return rtcLatchedSec;
            case 0x09: return rtcLatchedMin;
            case 0x0A: return rtcLatchedHour;
            case 0x0B: return rtcLatchedDayLow;
            case 0x0C: return rtcLatchedDayHigh;
            default: return 0xFF;
        }
    }

    /**
     * Takes the snapshot after syncing, in the same layout as liveRtcRegister, so later reads stay
     * fixed until the next latch.
     */
    private void latchRtc() {
        syncRtc();
        long days = rtcSeconds / RTC_DAY_SECONDS;
        long dayRemainder = rtcSeconds % RTC_DAY_SECONDS;
        rtcLatchedHour = (int) (dayRemainder / 3600L);
        rtcLatchedMin = (int) ((dayRemainder / 60L) % 60L);
        rtcLatchedSec = (int) (dayRemainder % 60L);
        rtcLatchedDayLow = (int) (days & 0xFFL);
        rtcLatchedDayHigh = ((int) ((days >> 8) & 0x01L))
                | (rtcHalt ? 0x40 : 0x00)
                | (rtcCarry ? 0x80 : 0x00);
        rtcLatched = true;
    }

    /**
     * Splits the current time into fields, replaces the written field and recombines them. Values
     * are masked and then clamped; for example 0x3F written to seconds gives 59 and 0x1F written
     * to hours gives 23.
     */
    private void writeRtcRegister(int register, int value) {
        syncRtc();
        long days = rtcSeconds / RTC_DAY_SECONDS;
        long dayRemainder = rtcSeconds % RTC_DAY_SECONDS;
        int hour = (int) (dayRemainder / 3600L);
        int minute = (int) ((dayRemainder / 60L) % 60L);
        int second = (int) (dayRemainder % 60L);
        switch (register) {
            case 0x08: second = Math.min(value & 0x3F, 59); break;
            case 0x09: minute = Math.min(value & 0x3F, 59); break;
            case 0x0A: hour = Math.min(value & 0x1F, 23); break;
            // Keeps day bit 8 and replaces the low eight day bits.
            case 0x0B: days = (days & 0x100L) | (value & 0xFFL); break;
            case 0x0C:
                days = (days & 0x0FFL) | ((value & 0x01) << 8);
                boolean halt = (value & 0x40) != 0;
                // Carry takes the written bit directly, which is the only way a running game can
                // clear it.
                rtcCarry = (value & 0x80) != 0;
                if (halt != rtcHalt) {
                    rtcHalt = halt;
                    // Re-anchoring on a halt change keeps time from counting while halted and
                    // keeps the halted span out of the count when the clock resumes.
                    rtcLastUpdateMillis = System.currentTimeMillis();
                }
                break;
            default: return;
        }
        days &= 0x1FFL;
        rtcSeconds = days * RTC_DAY_SECONDS
                + hour * 3600L
                + minute * 60L
                + second;
        // Keeps the rebuilt value inside the 512-day range.
        rtcSeconds %= RTC_PERIOD_SECONDS;
        if (!rtcHalt) {
            // Re-anchoring drops the partial second that was pending before the write, so the new
            // field value starts a fresh second.
            rtcLastUpdateMillis = System.currentTimeMillis();
        }
    }

    public boolean hasBatteryBackedRtc() {
        return hasMbc3Rtc();
    }

    /**
     * Produces 26 bytes (magic, version, seconds, anchor, halt, carry) in the order loadBatteryRtc
     * reads them; carts without a clock get an empty array.
     */
    public byte[] copyBatteryRtc() throws IOException {
        if (!hasBatteryBackedRtc()) {
            return new byte[0];
        }
        syncRtc();
        ByteArrayOutputStream out = new ByteArrayOutputStream(40);
        try (DataOutputStream data = new DataOutputStream(out)) {
            data.writeInt(RTC_PERSIST_MAGIC);
            data.writeInt(RTC_PERSIST_VERSION);
            data.writeLong(rtcSeconds);
            data.writeLong(rtcLastUpdateMillis);
            data.writeBoolean(rtcHalt);
            data.writeBoolean(rtcCarry);
            data.flush();
        }
        return out.toByteArray();
    }

    /**
     * Null or empty input is ignored, and truncated input makes DataInputStream throw
     * EOFException. The final syncRtc adds wall-clock time since the saved anchor, so time spent
     * outside the emulator counts unless the clock is halted.
     */
    public void loadBatteryRtc(byte[] savedState) throws IOException {
        if (!hasBatteryBackedRtc()) {
            return;
        }
        if (savedState == null || savedState.length == 0) {
            return;
        }
        try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(savedState))) {
            int magic = data.readInt();
            if (magic != RTC_PERSIST_MAGIC) {
                throw new IOException("RTC-Datei ist ungültig.");
            }
            int version = data.readInt();
            if (version != RTC_PERSIST_VERSION) {
                throw new IOException("RTC-Dateiversion wird nicht unterstützt.");
            }
            // Java's % keeps the sign, so a negative stored value is shifted back into range.
            rtcSeconds = data.readLong() % RTC_PERIOD_SECONDS;
            if (rtcSeconds < 0L) {
                rtcSeconds += RTC_PERIOD_SECONDS;
            }
            rtcLastUpdateMillis = data.readLong();
            rtcHalt = data.readBoolean();
            rtcCarry = data.readBoolean();
        }
        rtcLatched = false;
        syncRtc();
    }

    /**
     * For each byte in 0x134–0x14C it computes x = x − byte − 1 modulo 256, then compares the
     * result with byte 0x14D.
     */
    public boolean isHeaderChecksumValid() {
        int checksum = 0;
        for (int address = 0x134; address <= 0x14C; address++) {
            checksum = (checksum - (rom[address] & 0xFF) - 1) & 0xFF;
        }
        return checksum == (rom[0x14D] & 0xFF);
    }

    /**
     * Reads header bytes through isHeaderChecksumValid, so it needs load first.
     */
    public String debugBankState() {
        if (isMbc1()) {
            return String.format(
                "Mapper=MBC1 bank0=%d bank1=%d low5=%02X high2=%d mode=%d RAM=%s rb=%d writes=%d header=%s",
                fixedBankMbc1(),
                switchableBankMbc1(),
                romBankLow5 & 0x1F,
                bankHigh2 & 0x03,
                bankingMode,
                ramEnabled ? "on" : "off",
                effectiveRamBankMbc1(),
                mapperWrites,
                isHeaderChecksumValid() ? "OK" : "BAD"
            );
        }
        if (isMbc3()) {
            String rtcDebug = "";
            if (hasMbc3Rtc()) {
                rtcDebug = String.format(
                    " RTC=%s%s",
                    rtcHalt ? "halt" : "run",
                    rtcCarry ? "+carry" : ""
                );
            }
            return String.format(
                "Mapper=MBC3 bank1=%d sel=%02X RAM/RTC=%s writes=%d%s header=%s",
                switchableBankMbc3(),
                mbc3RamRtcSelect & 0xFF,
                ramEnabled ? "on" : "off",
                mapperWrites,
                rtcDebug,
                isHeaderChecksumValid() ? "OK" : "BAD"
            );
        }
        return String.format("Mapper=ROM-only type=%02X header=%s", cartridgeType, isHeaderChecksumValid() ? "OK" : "BAD");
    }

    /**
     * Writes mapper registers, length-prefixed RAM, then MBC3 and clock fields in the exact order
     * readState reads them. syncRtc runs first so the saved seconds and anchor match the current
     * time.
     */
    void writeState(DataOutput out) throws IOException {
        out.writeBoolean(ramEnabled);
        out.writeInt(romBankLow5);
        out.writeInt(bankHigh2);
        out.writeInt(bankingMode);
        out.writeLong(mapperWrites);
        out.writeInt(ram.length);
        out.write(ram);
        syncRtc();
        out.writeInt(mbc3RomBank);
        out.writeInt(mbc3RamRtcSelect);
        out.writeInt(mbc3LastLatchWrite);
        out.writeLong(rtcSeconds);
        out.writeLong(rtcLastUpdateMillis);
        out.writeBoolean(rtcHalt);
        out.writeBoolean(rtcCarry);
        out.writeBoolean(rtcLatched);
        out.writeInt(rtcLatchedSec);
        out.writeInt(rtcLatchedMin);
        out.writeInt(rtcLatchedHour);
        out.writeInt(rtcLatchedDayLow);
        out.writeInt(rtcLatchedDayHigh);
    }

    /**
     * saveVersion values below 2 carry only the MBC1 registers and RAM, so the MBC3 and clock
     * fields are reset as at load. Masks force the restored registers into their valid ranges, and
     * the RAM length must match the cartridge already loaded.
     */
    void readState(DataInput in, int saveVersion) throws IOException {
        ramEnabled = in.readBoolean();
        romBankLow5 = in.readInt() & 0x1F;
        bankHigh2 = in.readInt() & 0x03;
        bankingMode = in.readInt() & 0x01;
        mapperWrites = in.readLong();
        int ramLength = in.readInt();
        if (ramLength != ram.length) {
            throw new IOException("Save-State-RAM passt nicht zur geladenen ROM.");
        }
        in.readFully(ram);
        if (saveVersion >= 2) {
            mbc3RomBank = in.readInt() & 0x7F;
            if (mbc3RomBank == 0) {
                mbc3RomBank = 1;
            }
            mbc3RamRtcSelect = in.readInt() & 0xFF;
            mbc3LastLatchWrite = in.readInt() & 0xFF;
            rtcSeconds = in.readLong() % RTC_PERIOD_SECONDS;
            if (rtcSeconds < 0L) {
                rtcSeconds += RTC_PERIOD_SECONDS;
            }
            rtcLastUpdateMillis = in.readLong();
            rtcHalt = in.readBoolean();
            rtcCarry = in.readBoolean();
            rtcLatched = in.readBoolean();
            rtcLatchedSec = in.readInt() & 0x3F;
            rtcLatchedMin = in.readInt() & 0x3F;
            rtcLatchedHour = in.readInt() & 0x1F;
            rtcLatchedDayLow = in.readInt() & 0xFF;
            // 0xC1 keeps day bit 8, halt and carry.
            rtcLatchedDayHigh = in.readInt() & 0xC1;
            // Advances the restored clock by the wall time since the saved anchor.
            syncRtc();
        } else {
            mbc3RomBank = 1;
            mbc3RamRtcSelect = 0;
            mbc3LastLatchWrite = 0xFF;
            rtcSeconds = 0L;
            rtcLastUpdateMillis = System.currentTimeMillis();
            rtcHalt = false;
            rtcCarry = false;
            rtcLatched = false;
        }
    }

    /**
     * Requires RAM to exist and the type code to be one of the listed battery types.
     */
    public boolean hasBatteryBackedRam() {
        if (ram.length == 0) {
            return false;
        }
        switch (cartridgeType) {
            case 0x03: // MBC1+RAM+BATTERY
            case 0x09: // ROM+RAM+BATTERY
            case 0x06: // MBC2+BATTERY
            case 0x10: // MBC3+TIMER+RAM+BATTERY
            case 0x13: // MBC3+RAM+BATTERY
            case 0x1B: // MBC5+RAM+BATTERY
            case 0x1E: // MBC5+RUMBLE+RAM+BATTERY
            case 0x22: // MBC7
            case 0xFF: // HuC1
                return true;
            default:
                return false;
        }
    }

    public byte[] copyBatteryRam() {
        // Returns a copy, so changes by the caller do not reach live RAM.
        return hasBatteryBackedRam() ? ram.clone() : new byte[0];
    }

    public void loadBatteryRam(byte[] savedRam) throws IOException {
        if (!hasBatteryBackedRam()) {
            return;
        }
        // The saved block must match the current RAM size exactly; carts without battery RAM
        // ignore the call.
        if (savedRam == null || savedRam.length != ram.length) {
            throw new IOException("Battery-SRAM hat eine falsche Größe.");
        }
        System.arraycopy(savedRam, 0, ram, 0, ram.length);
    }

    public int getRamSize() {
        return ram.length;
    }

    public long getRomCrc32() {
        return romCrc32;
    }

    public String getTitle() {
        return title;
    }

    public int getCartridgeType() {
        return cartridgeType;
    }

    public int getRomSizeCode() {
        return romSizeCode;
    }

    public int getRamSizeCode() {
        return ramSizeCode;
    }

    public int getRomSize() {
        return rom.length;
    }
}
