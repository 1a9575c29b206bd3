package de.solbero.emulator1908;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** DMG picture unit: line timing, STAT/VBlank interrupts and line-by-line drawing into an ARGB frame. */
public final class PPU {
    /** DMG greens from colour 0 (lightest) to 3 (darkest). */
    private static final int[] SHADES = {0xFFE0F8D0, 0xFF88C070, 0xFF346856, 0xFF081820};

    private final int[] io;
    private final byte[] vram;
    private final byte[] oam;
    private final int[] frame = new int[160 * 144];
    /** BG/window colour numbers of the line being drawn; OBJ-behind-BG compares against these, not the shades. */
    private final int[] bgColour = new int[160];
    private final boolean[] objTaken = new boolean[160];
    private final int[] objKeys = new int[10];
    private int mode;
    private int lineCycle;
    private int windowLine;
    private boolean frameReady;
    /** Last combined STAT condition; the interrupt fires only on its rising edge. */
    private boolean statLine;

    public PPU(int[] io, byte[] vram, byte[] oam) {
        this.io = io;
        this.vram = vram;
        this.oam = oam;
        Arrays.fill(frame, SHADES[0]);
        io[0x44] = 0;
        mode = (io[0x40] & 0x80) != 0 ? 2 : 0;
        updateStat();
    }

    public void step(int cycles) {
        if ((io[0x40] & 0x80) == 0) {
            return;
        }
        // Walks from boundary to boundary, so one large count passes every mode change in order.
        while (cycles > 0) {
            int end = mode == 2 ? 80 : mode == 3 ? 252 : 456;
            int n = Math.min(cycles, end - lineCycle);
            lineCycle += n;
            cycles -= n;
            if (lineCycle < end) {
                return;
            }
            if (mode == 2) {
                mode = 3;
            } else if (mode == 3) {
                // Drawn at the end of mode 3, so register writes made during OAM search still count.
                drawLine(io[0x44]);
                mode = 0;
            } else {
                nextLine();
            }
            updateStat();
        }
    }

    public void write(int register, int value) {
        value &= 0xFF;
        if (register == 0x40) {
            boolean wasOn = (io[0x40] & 0x80) != 0;
            io[0x40] = value;
            if (wasOn && (value & 0x80) == 0) {
                io[0x44] = 0;
                mode = 0;
                lineCycle = 0;
                Arrays.fill(frame, SHADES[0]);
            } else if (!wasOn && (value & 0x80) != 0) {
                io[0x44] = 0;
                mode = 2;
                lineCycle = 0;
                windowLine = 0;
            }
        } else if (register != 0x44) {
            io[register] = value;
        }
        // This also rebuilds the read-only STAT bits 0-2 and 7 over whatever a STAT write stored.
        updateStat();
    }

    public int getMode() {
        return mode;
    }

    public int[] getFrame() {
        return frame;
    }

    public boolean consumeFrameReady() {
        boolean ready = frameReady;
        frameReady = false;
        return ready;
    }

    /** The field order here must match readState exactly. */
    public void writeState(DataOutput out) throws IOException {
        out.writeInt(mode);
        out.writeInt(lineCycle);
        out.writeInt(windowLine);
        out.writeBoolean(frameReady);
        out.writeBoolean(statLine);
        // Every pixel is one of the four shades, so one byte each keeps the state small and is
        // written in a single call.
        byte[] shades = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            int s = 0;
            while (s < 3 && SHADES[s] != frame[i]) {
                s++;
            }
            shades[i] = (byte) s;
        }
        out.write(shades);
    }

    public void readState(DataInput in) throws IOException {
        mode = in.readInt() & 3;
        lineCycle = in.readInt();
        windowLine = in.readInt() & 0xFF;
        frameReady = in.readBoolean();
        statLine = in.readBoolean();
        byte[] shades = new byte[frame.length];
        in.readFully(shades);
        for (int i = 0; i < frame.length; i++) {
            frame[i] = SHADES[shades[i] & 3];
        }
    }

    private void nextLine() {
        lineCycle = 0;
        int ly = (io[0x44] + 1) % 154;
        io[0x44] = ly;
        if (ly == 144) {
            mode = 1;
            io[0x0F] |= 0x01;
            frameReady = true;
        } else if (ly < 144) {
            if (ly == 0) {
                windowLine = 0;
            }
            mode = 2;
        }
    }

    private void updateStat() {
        boolean on = (io[0x40] & 0x80) != 0;
        boolean same = io[0x44] == io[0x45];
        int stat = 0x80 | (io[0x41] & 0x78) | (same ? 0x04 : 0) | mode;
        io[0x41] = stat;
        // All enabled sources share one line, so a second source turning true while another
        // already holds it raises no new interrupt.
        boolean line = on && ((same && (stat & 0x40) != 0)
                || (mode == 0 && (stat & 0x08) != 0)
                || (mode == 1 && (stat & 0x10) != 0)
                || (mode == 2 && (stat & 0x20) != 0));
        if (line && !statLine) {
            io[0x0F] |= 0x02;
        }
        statLine = line;
    }

    private void drawLine(int ly) {
        int lcdc = io[0x40];
        int row = ly * 160;
        int wx = io[0x4B] - 7;
        boolean window = (lcdc & 0x21) == 0x21 && ly >= io[0x4A] && wx < 160;
        for (int x = 0; x < 160; x++) {
            int c = 0;
            if ((lcdc & 0x01) != 0) {
                if (window && x >= wx) {
                    c = tileColour((lcdc & 0x40) != 0, x - wx, windowLine);
                } else {
                    c = tileColour((lcdc & 0x08) != 0, (x + io[0x43]) & 0xFF, (ly + io[0x42]) & 0xFF);
                }
            }
            bgColour[x] = c;
            frame[row + x] = SHADES[(io[0x47] >> (c * 2)) & 3];
        }
        // The window keeps its own line count, so hiding it for some lines resumes where it stopped.
        if (window) {
            windowLine++;
        }
        if ((lcdc & 0x02) != 0) {
            drawObjects(ly, row, (lcdc & 0x04) != 0 ? 16 : 8);
        }
    }

    private int tileColour(boolean highMap, int x, int y) {
        int tile = vram[(highMap ? 0x1C00 : 0x1800) + (y >> 3) * 32 + (x >> 3)];
        int base = (io[0x40] & 0x10) != 0 ? (tile & 0xFF) * 16 : 0x1000 + tile * 16;
        return colour(base + (y & 7) * 2, x & 7);
    }

    private int colour(int address, int column) {
        int shift = 7 - column;
        return ((vram[address] >> shift) & 1) | (((vram[address + 1] >> shift) & 1) << 1);
    }

    private void drawObjects(int ly, int row, int height) {
        int count = 0;
        // The first ten in OAM order that touch the line are taken, even those off screen in X.
        for (int i = 0; i < 40 && count < 10; i++) {
            int top = (oam[i * 4] & 0xFF) - 16;
            if (ly >= top && ly < top + height) {
                objKeys[count++] = ((oam[i * 4 + 1] & 0xFF) << 6) | i;
            }
        }
        // Sorting by X then OAM index puts the front object first; it claims each pixel it
        // covers with a non-zero colour, even where the BG then hides it.
        Arrays.sort(objKeys, 0, count);
        Arrays.fill(objTaken, false);
        for (int k = 0; k < count; k++) {
            int i = (objKeys[k] & 63) * 4;
            int attr = oam[i + 3];
            int y = ly - ((oam[i] & 0xFF) - 16);
            if ((attr & 0x40) != 0) {
                y = height - 1 - y;
            }
            int tile = oam[i + 2] & (height == 16 ? 0xFE : 0xFF);
            int address = tile * 16 + y * 2;
            int palette = io[(attr & 0x10) != 0 ? 0x49 : 0x48];
            int left = (oam[i + 1] & 0xFF) - 8;
            for (int col = 0; col < 8; col++) {
                int x = left + col;
                if (x < 0 || x >= 160 || objTaken[x]) {
                    continue;
                }
                int c = colour(address, (attr & 0x20) != 0 ? 7 - col : col);
                if (c == 0) {
                    continue;
                }
                objTaken[x] = true;
                if ((attr & 0x80) == 0 || bgColour[x] == 0) {
                    frame[row + x] = SHADES[(palette >> (c * 2)) & 3];
                }
            }
        }
    }
}
