/*
 * Emulates the four sound channels on top of the I/O register array it shares with the bus.
 * write() stores each register byte into io and then reacts to length loads, DAC-off writes and
 * trigger bits, and read() rebuilds 0x26 from live channel state. step() splits a cycle count into
 * chunks that end at the next frame-sequencer tick or the next output sample. For each chunk it
 * advances the channel timers, clocks length, sweep and envelope at 512 Hz, and mixes one stereo
 * frame when the sample phase wraps. Frames go into a fixed ring buffer that drainPcm() empties in
 * whole left/right pairs.
 */
package de.solbero.emulator1908;

import java.util.Arrays;

/**
 * DMG sound: pulse with sweep, pulse, wave and noise, mixed to interleaved stereo 16-bit PCM at
 * GameBoy.AUDIO_SAMPLE_RATE.
 *
 * <p>The registers live in the bus's I/O array, so a trigger uses whatever the array holds.</p>
 */
public final class APU {
    /**
     * T-cycles per second; divided by 512 this gives FRAME_CYCLES = 8192, and samplePhase wraps
     * once per CPU_HZ units.
     */
    private static final int CPU_HZ = 4_194_304;
    /** One frame-sequencer step at 512 Hz. */
    private static final int FRAME_CYCLES = CPU_HZ / 512;
    /** About half a second of interleaved stereo shorts. */
    private static final int QUEUE_SHORTS = GameBoy.AUDIO_SAMPLE_RATE;
    /** Waveforms for 12.5, 25, 50 and 75 percent, first step in the highest bit. */
    private static final int[] DUTY = {0x01, 0x81, 0x87, 0x7E};
    /**
     * Indexed by the low three bits of 0x22, then shifted left by its upper nibble in period();
     * for example 0x21 gives 16 << 2 = 64 cycles per LFSR shift.
     */
    private static final int[] NOISE_DIVISOR = {8, 16, 32, 48, 64, 80, 96, 112};
    /** Bits of 0x10-0x25 that read back as 1 because they are write-only or unused. */
    private static final int[] READ_MASK = {
            0x80, 0x3F, 0x00, 0xFF, 0xBF, 0xFF, 0x3F, 0x00, 0xFF, 0xBF, 0x7F,
            0xFF, 0x9F, 0xFF, 0xBF, 0xFF, 0xFF, 0x00, 0x00, 0xBF, 0x00, 0x00};

    /**
     * Indexed by address & 0x7F: channel registers sit at 0x10-0x25 and wave RAM at 0x30-0x3F.
     */
    private final int[] io;
    /**
     * While false, writes to 0x10-0x25 are dropped and the frame sequencer is not clocked.
     */
    private boolean power = true;
    // Channel 0..3 = sound 1..4. All start off, so registers inherited from boot make no sound.
    private final boolean[] on = new boolean[4];
    /**
     * Remaining length steps; a value of 0 is reloaded to the maximum (64, or 256 for the wave
     * channel) on trigger.
     */
    private final int[] length = new int[4];
    /**
     * Envelope volume 0..15, loaded from the upper nibble of the envelope register; amplitude()
     * uses it only for the pulse and noise channels.
     */
    private final int[] volume = new int[4];
    private final int[] envelopeTimer = new int[4];
    /**
     * Cycles left until the next waveform step. The reload calls period(), which rereads the
     * registers, so a frequency write takes effect at the next reload.
     */
    private final int[] timer = new int[4];
    /**
     * Step index into the duty pattern (0..7) or the wave RAM (0..31); the noise channel does not
     * use it.
     */
    private final int[] position = new int[4];
    private int lfsr = 0x7FFF;
    private int sweepTimer;
    /**
     * Channel 1 frequency captured on trigger; the sweep computes from this copy, not from the
     * registers.
     */
    private int shadowFrequency;
    private boolean sweepEnabled;
    /**
     * Cycles left until the next frame-sequencer step.
     */
    private int frameCycles = FRAME_CYCLES;
    private int frameStep;
    /** Progress towards the next sample, in units of 1/AUDIO_SAMPLE_RATE cycles. */
    private int samplePhase;

    /**
     * Ring of interleaved left/right shorts.
     */
    private final short[] queue = new short[QUEUE_SHORTS];
    private int queueHead;
    /**
     * Counts shorts, not frames; it stays even because push adds 2 and drain removes only even
     * counts.
     */
    private int queueCount;

    public APU(int[] io) {
        this.io = io;
    }

    public int read(int register) {
        // Masking lets callers pass either a full FFxx address or the register offset.
        int r = register & 0x7F;
        if (r >= 0x30) {
            return io[r];
        }
        if (r == 0x26) {
            // Bit 7 is the power bit and bits 4-6 read as 1. The low four bits come from on[], so
            // a channel stopped by its length counter shows as off.
            int value = (power ? 0x80 : 0) | 0x70;
            for (int c = 0; c < 4; c++) {
                if (on[c]) {
                    value |= 1 << c;
                }
            }
            return value;
        }
        if (r < 0x10 || r > 0x25) {
            return 0xFF;
        }
        // For example, io[0x11] = 0x80 with mask 0x3F reads back as 0xBF.
        return io[r] | READ_MASK[r - 0x10];
    }

    public void write(int register, int value) {
        int r = register & 0x7F;
        int v = value & 0xFF;
        if (r >= 0x30) {
            // Wave RAM stays writable even while the APU is off.
            io[r] = v;
            return;
        }
        if (r == 0x26) {
            setPower((v & 0x80) != 0);
            return;
        }
        // While the APU is off, only 0x26 and wave RAM accept writes.
        if (!power || r < 0x10 || r > 0x25) {
            return;
        }
        // Stored before the side effects below, so trigger() sees the byte that was just written.
        io[r] = v;
        // Master volume (0x24) and panning (0x25) have no side effects; mixSample() reads them
        // directly.
        if (r >= 0x24) {
            return;
        }
        // Five registers per channel: for example, 0x19 gives c = 1 and index 4, the trigger
        // register of channel 2.
        int c = (r - 0x10) / 5;
        switch ((r - 0x10) % 5) {
            case 0:
                // Bit 7 of 0x1A is the wave channel's DAC switch; clearing it stops the channel at
                // once.
                if (c == 2 && (v & 0x80) == 0) {
                    on[2] = false;
                }
                break;
            case 1:
                // The value loaded is the number of steps left: 256 - v for wave, 64 - (v & 0x3F)
                // otherwise, so 0x3F leaves one step.
                length[c] = c == 2 ? 256 - v : 64 - (v & 0x3F);
                break;
            case 2:
                // An envelope byte whose upper five bits are zero turns the DAC off, which stops
                // the channel. For c = 2 this register is the wave output level and is not checked
                // here.
                if (c != 2 && (v & 0xF8) == 0) {
                    on[c] = false;
                }
                break;
            case 4:
                // The low frequency byte (index 3) is only stored; period() picks it up at the
                // next timer reload.
                if ((v & 0x80) != 0) {
                    trigger(c);
                }
                break;
            default:
                break;
        }
    }

    private void setPower(boolean enable) {
        // Power-off clears every channel register and length counter but leaves wave RAM as it is.
        if (!enable) {
            for (int r = 0x10; r <= 0x25; r++) {
                io[r] = 0;
            }
            for (int c = 0; c < 4; c++) {
                on[c] = false;
                length[c] = 0;
            }
        } else if (!power) {
            // Power-on from off restarts the sequencer at step 0 with a full 8192-cycle wait.
            frameStep = 0;
            frameCycles = FRAME_CYCLES;
        }
        power = enable;
        // Only the power bit is kept here; read() adds the channel bits itself.
        io[0x26] = enable ? 0x80 : 0;
    }

    private void trigger(int c) {
        int base = 0x10 + c * 5;
        // Triggering enables the channel only if its DAC is on, which is bit 7 of 0x1A for wave
        // and the upper five envelope bits for the others.
        on[c] = c == 2 ? (io[0x1A] & 0x80) != 0 : (io[base + 2] & 0xF8) != 0;
        if (length[c] == 0) {
            length[c] = c == 2 ? 256 : 64;
        }
        timer[c] = period(c);
        volume[c] = io[base + 2] >> 4;
        envelopeTimer[c] = io[base + 2] & 7;
        if (c == 2) {
            position[2] = 0;
        } else if (c == 3) {
            lfsr = 0x7FFF;
        } else if (c == 0) {
            int sweepPeriod = (io[0x10] >> 4) & 7;
            shadowFrequency = frequency(0);
            // A sweep period of 0 counts as 8 for the timer.
            sweepTimer = sweepPeriod == 0 ? 8 : sweepPeriod;
            sweepEnabled = sweepPeriod != 0 || (io[0x10] & 7) != 0;
            // The overflow check already runs on trigger and can silence the channel at once.
            if ((io[0x10] & 7) != 0 && sweepTarget() > 2047) {
                on[0] = false;
            }
        }
    }

    private int frequency(int c) {
        int base = 0x10 + c * 5;
        // 11-bit value from the low byte plus bits 0-2 of the fifth register, range 0..2047.
        return io[base + 3] | (io[base + 4] & 7) << 8;
    }

    /** Cycles per waveform step: 8 steps per pulse period, 32 per wave period, one LFSR shift. */
    private int period(int c) {
        if (c == 3) {
            return NOISE_DIVISOR[io[0x22] & 7] << (io[0x22] >> 4);
        }
        // For example, frequency 1750 gives (2048 - 1750) * 4 = 1192 cycles per duty step, or 596
        // for the wave channel.
        return (2048 - frequency(c)) * (c == 2 ? 2 : 4);
    }

    private int sweepTarget() {
        // The shift is in bits 0-2 and subtraction in bit 3: a shadow of 1024 with shift 1 gives
        // 1536, or 512 when subtracting.
        int delta = shadowFrequency >> (io[0x10] & 7);
        return (io[0x10] & 8) != 0 ? shadowFrequency - delta : shadowFrequency + delta;
    }

    public void step(int cycles) {
        int remaining = cycles;
        while (remaining > 0) {
            // Ceiling division: the fewest cycles that push samplePhase to CPU_HZ or beyond, so
            // each chunk emits at most one sample.
            int untilSample = (CPU_HZ - samplePhase + GameBoy.AUDIO_SAMPLE_RATE - 1) / GameBoy.AUDIO_SAMPLE_RATE;
            // Ending the chunk at the nearest event keeps channel stepping, frame ticks and
            // sampling in their true order.
            int n = Math.min(remaining, Math.min(untilSample, frameCycles));
            advanceChannels(n);
            remaining -= n;
            frameCycles -= n;
            if (frameCycles == 0) {
                frameCycles = FRAME_CYCLES;
                // The frame countdown keeps running while the APU is off; only the sequencer clock
                // is gated.
                if (power) {
                    clockFrameSequencer();
                }
            }
            samplePhase += n * GameBoy.AUDIO_SAMPLE_RATE;
            if (samplePhase >= CPU_HZ) {
                // Keeping the remainder means the output rate averages exactly AUDIO_SAMPLE_RATE,
                // with no drift from rounding.
                samplePhase -= CPU_HZ;
                mixSample();
            }
        }
    }

    private void advanceChannels(int n) {
        for (int c = 0; c < 4; c++) {
            // An off channel's timer and position freeze until the next trigger.
            if (!on[c]) {
                continue;
            }
            timer[c] -= n;
            // A loop rather than an if, because a chunk can span several periods when the
            // frequency is high.
            while (timer[c] <= 0) {
                timer[c] += period(c);
                if (c == 3) {
                    // Bits 0 and 1 are XORed into bit 14; with bit 3 of 0x22 set, the result is
                    // also copied into bit 6 for the short 7-bit sequence.
                    int bit = (lfsr ^ (lfsr >> 1)) & 1;
                    lfsr = (lfsr >> 1) | bit << 14;
                    if ((io[0x22] & 8) != 0) {
                        lfsr = (lfsr & ~0x40) | bit << 6;
                    }
                } else {
                    position[c] = (position[c] + 1) & (c == 2 ? 31 : 7);
                }
            }
        }
    }

    private void clockFrameSequencer() {
        // Even steps clock length (256 Hz), steps 2 and 6 clock the sweep (128 Hz), and step 7
        // clocks the envelope (64 Hz).
        if ((frameStep & 1) == 0) {
            for (int c = 0; c < 4; c++) {
                // A counter decrements only when bit 6 of the channel's fifth register is set;
                // reaching zero turns the channel off.
                if ((io[0x14 + c * 5] & 0x40) != 0 && length[c] > 0 && --length[c] == 0) {
                    on[c] = false;
                }
            }
        }
        if (frameStep == 2 || frameStep == 6) {
            clockSweep();
        }
        if (frameStep == 7) {
            for (int c = 0; c < 4; c++) {
                int envelope = io[0x12 + c * 5];
                // The wave channel has no envelope, and a period of 0 freezes the volume.
                if (c == 2 || (envelope & 7) == 0 || --envelopeTimer[c] > 0) {
                    continue;
                }
                envelopeTimer[c] = envelope & 7;
                // The volume stops at 15 going up and at 0 going down.
                if ((envelope & 8) != 0 && volume[c] < 15) {
                    volume[c]++;
                } else if ((envelope & 8) == 0 && volume[c] > 0) {
                    volume[c]--;
                }
            }
        }
        frameStep = (frameStep + 1) & 7;
    }

    private void clockSweep() {
        if (--sweepTimer > 0) {
            return;
        }
        int sweepPeriod = (io[0x10] >> 4) & 7;
        sweepTimer = sweepPeriod == 0 ? 8 : sweepPeriod;
        // The timer reloads even when the sweep does nothing, so its rhythm is kept.
        if (!sweepEnabled || sweepPeriod == 0) {
            return;
        }
        int target = sweepTarget();
        if (target > 2047) {
            on[0] = false;
        } else if ((io[0x10] & 7) != 0) {
            shadowFrequency = target;
            // The result is written back to 0x13/0x14, so period() uses it at the next reload;
            // with shift 0 nothing is written and no overflow is checked.
            io[0x13] = target & 0xFF;
            io[0x14] = (io[0x14] & 0xF8) | target >> 8;
            // A second overflow check with the new frequency, as the hardware does.
            if (sweepTarget() > 2047) {
                on[0] = false;
            }
        }
    }

    /** Digital 0..15 output centred on its own peak, so a silent or quiet channel adds no DC. */
    private int amplitude(int c) {
        int level;
        int peak;
        if (c == 2) {
            int shift = (io[0x1C] >> 5) & 3;
            int sample = io[0x30 + (position[2] >> 1)];
            // Two samples per wave byte, high nibble first. Shift 0 mutes, 1 is full, 2 is half
            // and 3 is a quarter: sample 0xC at shift 2 gives level 6 and peak 7.
            level = shift == 0 ? 0 : ((position[2] & 1) == 0 ? sample >> 4 : sample & 0xF) >> (shift - 1);
            peak = shift == 0 ? 0 : 15 >> (shift - 1);
        } else {
            // Pulse output is the duty bit at the current step, so duty 0x87 at step 0 is high;
            // noise output is high when LFSR bit 0 is clear.
            boolean high = c == 3 ? (lfsr & 1) == 0 : (DUTY[io[0x11 + c * 5] >> 6] >> (7 - position[c]) & 1) != 0;
            peak = volume[c];
            level = high ? peak : 0;
        }
        // The result runs from -peak to +peak; the wave example above gives 2 * 6 - 7 = 5.
        return 2 * level - peak;
    }

    private void mixSample() {
        int left = 0;
        int right = 0;
        // Bits 4-7 send channels 1-4 to the left; bits 0-3 send them to the right.
        int panning = io[0x25];
        for (int c = 0; c < 4; c++) {
            if (!on[c]) {
                continue;
            }
            int a = amplitude(c);
            if ((panning & 0x10 << c) != 0) {
                left += a;
            }
            if ((panning & 1 << c) != 0) {
                right += a;
            }
        }
        // At most 4 * 15 * 8 * 64 = 30720, so the sum never clips.
        push((short) (left * (((io[0x24] >> 4) & 7) + 1) * 64), (short) (right * ((io[0x24] & 7) + 1) * 64));
    }

    // A full queue drops its oldest frame, so a slow reader hears the newest sound.
    private void push(short left, short right) {
        if (queueCount == QUEUE_SHORTS) {
            queueHead = (queueHead + 2) % QUEUE_SHORTS;
            queueCount -= 2;
        }
        // The modulo wraps the write index back to the start of the ring.
        int tail = (queueHead + queueCount) % QUEUE_SHORTS;
        queue[tail] = left;
        queue[tail + 1] = right;
        queueCount += 2;
    }

    public short[] drainPcm(int maximumShorts) {
        // Sized to the smaller of the request and the buffered shorts; a negative request yields
        // an empty array.
        short[] target = new short[Math.max(0, Math.min(maximumShorts, bufferedStereoFrames() * 2))];
        int n = drainPcm(target, target.length);
        // The array is shorter only when an odd request dropped its last short; 5 requested with
        // 10 buffered returns 4.
        return n == target.length ? target : Arrays.copyOf(target, n);
    }

    public int drainPcm(short[] target, int maximumShorts) {
        // Whole stereo frames only, so left and right never swap places.
        int n = Math.max(0, Math.min(queueCount, Math.min(maximumShorts, target.length))) & ~1;
        for (int i = 0; i < n; i++) {
            target[i] = queue[(queueHead + i) % QUEUE_SHORTS];
        }
        // The consumed shorts are released by moving the head past them.
        queueHead = (queueHead + n) % QUEUE_SHORTS;
        queueCount -= n;
        return n;
    }

    public void clearPcm() {
        // Drops buffered audio only; channel and timing state carry on.
        queueHead = 0;
        queueCount = 0;
    }

    public int bufferedStereoFrames() {
        return queueCount / 2;
    }
}
