/*
 * Runs the PPU alone over register, VRAM and OAM arrays owned by the test, steps it by cycle
 * counts and checks getFrame() pixels against the four shades in S. LY, STAT, IF and frame-ready
 * timing are checked too. The PPU works on those arrays directly, so registers are set by index
 * (0x40 LCDC, 0x42/0x43 scroll, 0x47-0x49 palettes, 0x4A/0x4B window), and interrupt requests
 * appear in io[0x0F].
 */
package de.solbero.emulator1908;

import static org.junit.Assert.*;

import org.junit.Test;

public class PPUTest {
    private static final int[] S = {0xFFE0F8D0, 0xFF88C070, 0xFF346856, 0xFF081820};
    private final int[] io = new int[128];
    private final byte[] vram = new byte[0x2000];
    private final byte[] oam = new byte[0xA0];

    private PPU ppu(int lcdc) {
        // BGP and OBP0 0xE4 map colour n to shade n; OBP1 0x54 maps 0 to 0 and 1-3 to 1.
        io[0x40] = lcdc; io[0x47] = 0xE4; io[0x48] = 0xE4; io[0x49] = 0x54;
        return new PPU(io, vram, oam);
    }

    private int[] frame(int lcdc) {
        PPU p = ppu(lcdc); p.step(70224); return p.getFrame();
    }

    private void px(int tile, int x, int y, int c) {
        // A tile takes 16 bytes, two per row, low bit plane first, with bit 7 the leftmost pixel.
        int a = tile * 16 + y * 2;
        vram[a] |= (c & 1) << 7 - x; vram[a + 1] |= (c >> 1) << 7 - x;
    }

    private void fill(int tile, int c) { for (int i = 0; i < 64; i++) px(tile, i & 7, i >> 3, c); }

    private void obj(int i, int y, int x, int tile, int attr) {
        oam[i * 4] = (byte) (y + 16); oam[i * 4 + 1] = (byte) (x + 8); oam[i * 4 + 2] = (byte) tile; oam[i * 4 + 3] = (byte) attr;
    }

    @Test public void backgroundWrapsAndUsesSignedTileData() {
        fill(1, 3); fill(0x101, 2);
        // With both scrolls at 252, screen (0,0) shows the last four pixels of map tile (31,31),
        // and x 4 wraps to map column 0. LCDC 0x91 fetches index 1 from 0x8000. LCDC 0x81 reads it
        // as signed from 0x9000, which hits tile 0x101.
        vram[0x1800 + 31 * 32 + 31] = 1;
        io[0x42] = 252; io[0x43] = 252;
        int[] f = frame(0x91);
        assertEquals(S[3], f[0]); assertEquals(S[3], f[3 * 160 + 3]);
        assertEquals(S[0], f[4]); assertEquals(S[0], f[4 * 160]);
        assertEquals(S[2], frame(0x81)[0]);
    }

    @Test public void windowKeepsItsOwnLineCounter() {
        fill(2, 1); fill(3, 2);
        vram[0x1C00] = 2; vram[0x1C20] = 3;
        io[0x4A] = 50; io[0x4B] = 87;
        PPU p = ppu(0xF1);
        p.step(456 * 60); p.write(0x4B, 200); p.step(456 * 10); p.write(0x4B, 87); p.step(70224 - 456 * 70);
        int[] f = p.getFrame();
        assertEquals(S[0], f[49 * 160 + 80]); assertEquals(S[0], f[50 * 160 + 79]);
        assertEquals(S[1], f[50 * 160 + 80]); assertEquals(S[0], f[50 * 160 + 88]);
        assertEquals(S[2], f[70 * 160 + 80]); assertEquals(S[0], f[76 * 160 + 80]);
    }

    @Test public void spritesFlipHideAndOverlap() {
        px(4, 0, 0, 3); px(4, 1, 0, 1); fill(5, 2); fill(6, 2);
        vram[0x1805] = 5; vram[0x1825] = 5;
        obj(0, 0, 40, 4, 0); obj(1, 8, 40, 4, 0x80); obj(2, 8, 48, 4, 0x90); obj(3, 16, 0, 4, 0x60);
        obj(4, 24, 2, 4, 0); obj(5, 24, 1, 4, 0); obj(6, 32, 0, 4, 0); obj(7, 32, 0, 6, 0);
        for (int k = 0; k < 11; k++) obj(8 + k, 56, 10 * k, 4, 0);
        int[] f = frame(0x93);
        assertEquals(S[3], f[40]); assertEquals(S[1], f[41]); assertEquals(S[2], f[42]);
        assertEquals(S[2], f[8 * 160 + 40]); assertEquals(S[1], f[8 * 160 + 48]);
        assertEquals(S[3], f[23 * 160 + 7]); assertEquals(S[1], f[23 * 160 + 6]); assertEquals(S[0], f[16 * 160]);
        assertEquals(S[1], f[24 * 160 + 2]);
        assertEquals(S[3], f[32 * 160]); assertEquals(S[2], f[32 * 160 + 2]);
        assertEquals(S[3], f[56 * 160 + 90]); assertEquals(S[0], f[56 * 160 + 100]);
    }

    @Test public void interruptsFrameTimingAndLcdOff() {
        PPU p = ppu(0x91);
        p.write(0x45, 2); p.write(0x41, 0x47);
        p.step(456 * 2 - 4); assertEquals(0, io[0x0F]);
        p.step(4); assertEquals(2, io[0x44]); assertEquals(2, io[0x0F]); assertEquals(0xC6, io[0x41]);
        io[0x0F] = 0; p.step(80); assertEquals(0, io[0x0F]);
        // VBlank begins at 144 lines x 456 = 65664 cycles, and frames then follow every 70224
        // cycles.
        p.step(65664 - 456 * 2 - 81); assertFalse(p.consumeFrameReady());
        p.step(1); assertEquals(1, io[0x0F]); assertEquals(1, p.getMode());
        assertTrue(p.consumeFrameReady()); assertFalse(p.consumeFrameReady());
        p.write(0x47, 0xFF); p.step(70223); assertFalse(p.consumeFrameReady()); p.step(1); assertTrue(p.consumeFrameReady());
        // With the LCD off, a whole frame leaves LY, the mode and IF at 0, raises no frame-ready,
        // and shows shade 0 despite BGP 0xFF.
        p.write(0x40, 0x11); io[0x0F] = 0; p.write(0x45, 0); p.step(70224); assertEquals(S[0], p.getFrame()[0]);
        assertEquals(0, p.getMode()); assertEquals(0, io[0x44]); assertEquals(0, io[0x0F]); assertFalse(p.consumeFrameReady());
        p.write(0x40, 0x91); p.step(80); assertEquals(3, p.getMode());
    }
}
