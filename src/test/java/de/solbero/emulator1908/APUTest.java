/*
 * Tests the sound unit directly on a bare 128-entry register array: each test writes registers,
 * steps cycles, then checks drained PCM or the NR52 status byte. PCM is interleaved, with left
 * samples at even indices and right samples at odd ones.
 */
package de.solbero.emulator1908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class APUTest {
    /**
     * Sets full master volume, applies the given panning, then applies writes as register/value
     * pairs in order.
     */
    private static APU apu(int panning, int... writes) {
        APU a = new APU(new int[128]);
        a.write(0x24, 0x77);
        a.write(0x25, panning);
        for (int i = 0; i < writes.length; i += 2) a.write(writes[i], writes[i + 1]);
        return a;
    }

    /**
     * Largest absolute sample from the given index to the end, over both channels.
     */
    private static int peak(short[] pcm, int from) {
        int p = 0;
        for (int i = from; i < pcm.length; i++) p = Math.max(p, Math.abs(pcm[i]));
        return p;
    }

    @Test
    public void pulsePitchFollowsFrequencyRegister() {
        // 50% duty at x = 0x700 must give 131072 / (2048 - 1792) = 512 Hz.
        APU a = apu(0x11, 0x11, 0x80, 0x12, 0xF0, 0x13, 0x00, 0x14, 0x87);
        // A quarter second is 1048576 cycles, so 512 Hz gives 128 rising crossings on the left
        // samples, give or take one.
        a.step(4_194_304 / 4);
        short[] pcm = a.drainPcm(1 << 16);
        int rises = 0;
        for (int i = 2; i < pcm.length; i += 2) if (pcm[i - 2] < 0 && pcm[i] > 0) rises++;
        assertEquals(128, rises, 1);
    }

    @Test
    public void envelopeFadesWhileChannelStaysOn() {
        // Period 2 at 64 Hz: two steps down from 15 after 4/64 s; amplitude = volume * 8 * 64.
        APU a = apu(0x11, 0x12, 0xF2, 0x14, 0x87);
        a.step(4 * 65536 + 20000);
        short[] later = a.drainPcm(1 << 16);
        assertEquals(15 * 512, peak(later, 0));
        assertEquals(13 * 512, peak(later, later.length - 400));
        // 2097152 cycles are 32 more 64 Hz clocks, which is 16 more steps, so the volume reaches 0
        // while NR52 still reports channel 1 on.
        a.step(1 << 21);
        short[] end = a.drainPcm(1 << 16);
        assertEquals(0, peak(end, end.length - 400));
        assertEquals(0xF1, a.read(0x26));
    }

    @Test
    public void lengthAndDacTurnChannelsOff() {
        // Channel 1 gets a short length with length enabled in its trigger write; channel 2 is
        // triggered without length, so 0xF3 first shows both on.
        APU a = apu(0x33, 0x11, 0x3F, 0x12, 0xF0, 0x14, 0xC7, 0x16, 0x3F, 0x17, 0xF0, 0x19, 0x87);
        assertEquals(0xF3, a.read(0x26));
        a.step(20000);
        // Only channel 1 had length enabled.
        assertEquals(0xF2, a.read(0x26));
        // Clearing the top bits of NR22 turns channel 2's DAC off, which turns the channel off at
        // once.
        a.write(0x17, 0x00);
        assertEquals(0xF0, a.read(0x26));
    }

    @Test
    public void noiseIsIrregular() {
        // Noise is panned to both sides; several distinct run lengths of equal left samples show
        // the output is not a fixed square wave.
        APU a = apu(0x88, 0x21, 0xF0, 0x22, 0x00, 0x23, 0x80);
        a.step(100_000);
        short[] pcm = a.drainPcm(1 << 16);
        Set<Integer> runs = new HashSet<>();
        int run = 1;
        for (int i = 2; i < pcm.length; i += 2) {
            if (pcm[i] == pcm[i - 2]) { run++; } else { runs.add(run); run = 1; }
        }
        assertTrue(runs.size() >= 3 && peak(pcm, 0) > 0);
    }

    @Test
    public void leftOnlyPanningLeavesRightSilent() {
        APU a = apu(0x10, 0x12, 0xF0, 0x14, 0x87);
        a.step(20000);
        short[] pcm = a.drainPcm(4096);
        for (int i = 1; i < pcm.length; i += 2) assertEquals(0, pcm[i]);
        assertTrue(peak(pcm, 0) > 0);
    }

    @Test
    public void bootRegistersStayMuteAndPowerOffSilences() {
        // Presets registers without a trigger, so the sound unit stays silent and NR52 shows
        // channel 1 off until 0x14 is written.
        int[] io = new int[128];
        io[0x12] = 0xF3; io[0x24] = 0x77; io[0x25] = 0x11; io[0x26] = 0xF1;
        APU a = new APU(io);
        a.step(12000);
        assertEquals(0, peak(a.drainPcm(4096), 0));
        assertEquals(0xF0, a.read(0x26));
        a.write(0x14, 0x87);
        assertEquals(0xF1, a.read(0x26));
        // After power-off, register writes are ignored: NR12 reads 0 and NR52 reads 0x70.
        a.write(0x26, 0x00);
        a.write(0x12, 0xF3);
        a.write(0x14, 0x87);
        a.step(12000);
        assertEquals(0, peak(a.drainPcm(4096), 0));
        assertEquals(0x70, a.read(0x26));
        assertEquals(0x00, a.read(0x12));
    }
}
