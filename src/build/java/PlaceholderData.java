/*
 * Build-time generator of PLACEHOLDER game data. It is not part of the game: it writes, into the
 * directory given as args[0], every resource file the game reads, filled with plain stand-ins in
 * exactly the byte layouts the reading code expects:
 *   s0-s3, i0-i17, i19  sprite sheets (Animation.load) and image banks (AnimationSequence.load),
 *                       in GameCanvas.readChunk containers; flat coloured boxes only
 *   fn0                 character table, then metrics + glyph sheet of fonts 0-4 (glyphs drawn
 *                       here with a JDK monospaced font)
 *   I, PACK0, PACK1     text index and two text packs; text k reads "T<k>" / "U<k>"
 *   a0-a10              silent MIDI and AMR sounds
 * Run with -Djava.awt.headless=true. Layouts: GameCanvas (readChunk, loadCharTable,
 * parseFont, loadIndex, loadPack), Animation.load, AnimationSequence.load.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceholderData {
    static File dir;

    /** Character table; position 0 must be the space (preferred line-break glyph). */
    static final String CHARS = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz:$./()?-,";

    // a few flat colours
    static final int BLUE = 0x3060C0, LIGHT = 0xC0D0F0, YELLOW = 0xF0D040, RED = 0xD04040,
            GREEN = 0x40A040, BROWN = 0x8B5A2B, GREY = 0x808080, WHITE = 0xFFFFFF,
            ORANGE = 0xFF8000, DARK = 0x203040;

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        writeFonts();
        writeTexts();
        writeSprites();
        writeSounds();
    }

    // ------------------------------------------------------------------ files and containers

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    /** readChunk layout: one little-endian int32 size per entry, then the entries back to back. */
    static void container(String name, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] e : entries) {
            le16(b, e.length);
            le16(b, e.length >> 16);
        }
        for (byte[] e : entries) {
            b.write(e);
        }
        write(name, b.toByteArray());
    }

    static void le16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    // ------------------------------------------------------------------ fonts (fn0)

    static void writeFonts() throws IOException {
        List<byte[]> entries = new ArrayList<byte[]>();
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(t);
        d.writeShort(CHARS.length());
        d.writeChars(CHARS);
        entries.add(t.toByteArray());
        // fonts 0 menu, 1 body, 2 small: normal white + highlight yellow; 3 HUD digits, 4 level label
        font(entries, 11, Font.PLAIN, new int[] {WHITE, YELLOW});
        font(entries, 8, Font.PLAIN, new int[] {WHITE, YELLOW});
        font(entries, 9, Font.BOLD, new int[] {WHITE, YELLOW});
        font(entries, 8, Font.BOLD, new int[] {DARK});
        font(entries, 10, Font.BOLD, new int[] {WHITE});
        container("fn0", entries);
    }

    /**
     * Adds the metrics entry (plain header + 7-byte simple records) and the glyph sheet entry of
     * one monospaced font, 16 glyphs per sheet row, each cell cropped to the rows the glyphs ink
     * plus one blank row below. Record: u16 slot, width (= advance), height, sheet x, sheet y, y shift.
     */
    static void font(List<byte[]> entries, int size, int style, int[] colours) throws IOException {
        Font f = new Font(Font.MONOSPACED, style, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int cw = fm.charWidth('M'), asc = fm.getAscent(), full = asc + fm.getDescent();
        int n = CHARS.length(), cols = 16, rows = (n + cols - 1) / cols;
        BufferedImage img = new BufferedImage(cols * cw, rows * full, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(Color.WHITE);
        for (int i = 0; i < n; i++) {
            g.drawString(CHARS.substring(i, i + 1), (i % cols) * cw, (i / cols) * full + asc);
        }
        g.dispose();
        int top = full, bottom = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) >>> 24) >= 128) {
                    top = Math.min(top, y % full);
                    bottom = Math.max(bottom, y % full);
                }
            }
        }
        int lh = bottom - top + 2, w = cols * cw, h = rows * lh;
        if (w > 255 || h > 255) {
            throw new IOException("glyph sheet too big"); // sheet offsets are unsigned bytes
        }
        byte[] idx = new byte[w * h];
        for (int y = 0; y < h; y++) {
            int sy = (y / lh) * full + top + y % lh;
            for (int x = 0; x < w; x++) {
                if (y % lh < lh - 1 && (img.getRGB(x, sy) >>> 24) >= 128) {
                    idx[y * w + x] = 1;
                }
            }
        }
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(m);
        d.writeByte(lh);        // line height
        d.writeByte(asc - top); // baseline below the line top
        d.writeByte(cw);        // default advance (glyphs 0 and 1, hard break)
        d.writeByte(0);         // default extra spacing
        d.writeShort(n);        // simple glyphs
        d.writeShort(0);        // flags
        for (int i = 0; i < n; i++) {
            d.writeShort(i);
            d.writeByte(cw);
            d.writeByte(lh);
            d.writeByte((i % cols) * cw);
            d.writeByte((i / cols) * lh);
            d.writeByte(asc - top); // drawn from the line top
        }
        entries.add(m.toByteArray());
        int[][] pals = new int[colours.length][];
        for (int s = 0; s < colours.length; s++) {
            pals[s] = new int[] {0, 0xFF000000 | colours[s]};
        }
        entries.add(bank(pals, w, h, idx));
    }

    /** AnimationSequence raw format 0x20: one palette per colour set, then u8 indices. */
    static byte[] bank(int[][] palettes, int w, int h, byte[] idx) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0x20 | palettes.length);
        d.writeByte(palettes[0].length & 255);
        for (int[] p : palettes) {
            for (int c : p) {
                d.writeInt(c);
            }
        }
        d.writeShort(w);
        d.writeShort(h);
        d.write(idx);
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ texts (I, PACK<n>)

    static void writeTexts() throws IOException {
        String[] packs = {"T", "U"};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(packs.length);
        d.writeByte(packs.length - 1);
        for (int p = 0; p < packs.length; p++) {
            d.writeByte(p);
            d.writeUTF(packs[p]);
        }
        write("I", b.toByteArray());
        for (int p = 0; p < packs.length; p++) {
            b = new ByteArrayOutputStream();
            d = new DataOutputStream(b);
            d.writeShort(0);   // nothing to skip
            d.writeShort(0);   // first text id
            d.writeShort(169); // ids 0..168
            for (int id = 0; id < 169; id++) {
                String s = packs[p] + id;
                d.writeShort(s.length());
                for (int i = 0; i < s.length(); i++) {
                    d.writeShort(CHARS.indexOf(s.charAt(i)));
                }
            }
            write("PACK" + p, b.toByteArray());
        }
    }

    // ------------------------------------------------------------------ sounds (a0-a10)

    static void writeSounds() throws IOException {
        // format 0 MIDI, 96 ticks per beat, one track: end-of-track after one beat of silence
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
        // AMR-NB magic plus one NO_DATA frame (frame type 15, quality bit set)
        byte[] amr = {'#', '!', 'A', 'M', 'R', '\n', 0x7C};
        for (int i = 0; i <= 10; i++) {
            write("a" + i, i <= 2 ? midi : amr);
        }
    }

    // ------------------------------------------------------------------ sprites (s*, i*)

    /** One sprite slot: frames (with their parts) and animations, plus the images the parts cut. */
    static final class Spr {
        List<int[]> frames = new ArrayList<int[]>();     // w, h, anchorX, anchorY
        List<int[][]> parts = new ArrayList<int[][]>();  // per frame: {piece or frame, x, y, flags}
        List<int[][]> anims = new ArrayList<int[][]>();  // per anim: {frame, dx, dy, delay}
        List<BufferedImage> cells = new ArrayList<BufferedImage>();
        Map<String, Integer> cellKeys = new HashMap<String, Integer>();

        int frame(int w, int h, int ax, int ay, int[][] p) {
            frames.add(new int[] {w, h, ax, ay});
            parts.add(p);
            return frames.size() - 1;
        }

        /** Invisible frame: sizes and anchor only. */
        int none(int w, int h, int ax, int ay) {
            return frame(w, h, ax, ay, new int[0][]);
        }

        /** Filled box with a darker 1-pixel border, or (filled == false) a 1-pixel outline. */
        int box(int w, int h, int ax, int ay, int rgb, boolean filled) {
            String key = w + "x" + h + ":" + rgb + ":" + filled;
            Integer c = cellKeys.get(key);
            if (c == null) {
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                if (filled) {
                    g.setColor(new Color(rgb));
                    g.fillRect(0, 0, w, h);
                    g.setColor(new Color(rgb).darker());
                } else {
                    g.setColor(new Color(rgb));
                }
                if (!filled || (w > 2 && h > 2)) {
                    g.drawRect(0, 0, w - 1, h - 1);
                }
                g.dispose();
                c = cell(key, img);
            }
            return frame(w, h, ax, ay, new int[][] {{c.intValue(), 0, 0, 0}});
        }

        int cell(String key, BufferedImage img) {
            cells.add(img);
            cellKeys.put(key, Integer.valueOf(cells.size() - 1));
            return cells.size() - 1;
        }

        void anim(int[]... steps) {
            anims.add(steps);
        }

        /** Animation.load layout (little-endian, layoutFlags 0xF000: every variable field s16). */
        byte[] sheet(int[][] pieces) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            le16(b, 0xF000);
            le16(b, pieces.length);
            for (int[] p : pieces) {
                for (int v : p) {
                    le16(b, v);
                }
            }
            le16(b, frames.size());
            for (int f = 0; f < frames.size(); f++) {
                int[] fr = frames.get(f);
                b.write(parts.get(f).length);
                le16(b, fr[2]);
                le16(b, fr[3]);
                le16(b, fr[0]);
                le16(b, fr[1]);
            }
            for (int[][] fp : parts) {
                for (int[] p : fp) {
                    le16(b, p[0]);
                    le16(b, p[1]);
                    le16(b, p[2]);
                    b.write(p[3]);
                }
            }
            le16(b, anims.size());
            for (int[][] a : anims) {
                b.write(a.length);
            }
            for (int[][] a : anims) {
                for (int[] s : a) {
                    le16(b, s[0]);
                    le16(b, s[1]);
                    le16(b, s[2]);
                    b.write(s[3]);
                    b.write(0);
                }
            }
            return b.toByteArray();
        }
    }

    /** Packs the cells of each slot into one image (shelf packing) and writes s0-s3 and i0-i19. */
    static void writeSprites() throws IOException {
        Spr[] spr = buildSprites();
        int[] sBounds = {0, 6, 7, 12, 31};
        int[] iBounds = {0, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 28, 31};
        byte[][] sheets = new byte[31][];
        byte[][] banks = new byte[31][];
        for (int k = 0; k < 31; k++) {
            Spr s = spr[k];
            int rowMax = 128;
            for (BufferedImage c : s.cells) {
                rowMax = Math.max(rowMax, c.getWidth());
            }
            int[][] pieces = new int[s.cells.size()][];
            int x = 0, y = 0, shelf = 0, w = 1;
            for (int i = 0; i < pieces.length; i++) {
                BufferedImage c = s.cells.get(i);
                if (x + c.getWidth() > rowMax) {
                    x = 0;
                    y += shelf;
                    shelf = 0;
                }
                pieces[i] = new int[] {x, y, c.getWidth(), c.getHeight()};
                x += c.getWidth();
                w = Math.max(w, x);
                shelf = Math.max(shelf, c.getHeight());
            }
            int h = Math.max(1, y + shelf);
            List<Integer> palette = new ArrayList<Integer>();
            palette.add(Integer.valueOf(0));
            byte[] idx = new byte[w * h];
            for (int i = 0; i < pieces.length; i++) {
                BufferedImage c = s.cells.get(i);
                for (int py = 0; py < c.getHeight(); py++) {
                    for (int px = 0; px < c.getWidth(); px++) {
                        int argb = c.getRGB(px, py);
                        Integer col = Integer.valueOf((argb >>> 24) < 128 ? 0 : argb | 0xFF000000);
                        int p = palette.indexOf(col);
                        if (p < 0) {
                            palette.add(col);
                            p = palette.size() - 1;
                        }
                        idx[(pieces[i][1] + py) * w + pieces[i][0] + px] = (byte) p;
                    }
                }
            }
            if (palette.size() > 256) {
                throw new IOException("too many colours in slot " + k);
            }
            int[] pal = new int[palette.size()];
            for (int i = 0; i < pal.length; i++) {
                pal[i] = palette.get(i).intValue();
            }
            sheets[k] = s.sheet(pieces);
            banks[k] = bank(new int[][] {pal}, w, h, idx);
        }
        chunks("s", sBounds, sheets);
        chunks("i", iBounds, banks);
    }

    static void chunks(String prefix, int[] bounds, byte[][] entries) throws IOException {
        for (int c = 0; c + 1 < bounds.length; c++) {
            if (bounds[c] == bounds[c + 1]) {
                continue; // empty chunk (i18): never opened
            }
            List<byte[]> list = new ArrayList<byte[]>();
            for (int e = bounds[c]; e < bounds[c + 1]; e++) {
                list.add(entries[e]);
            }
            container(prefix + c, list);
        }
    }

    static int[] st(int frame, int dx, int dy, int delay) {
        return new int[] {frame, dx, dy, delay};
    }

    /** Pitch of sprite-12 anim/frame k (0..22): +90 (nose up) .. -90 degrees, 0 at k = 11. */
    static double pitch(int k) {
        return Math.toRadians(90 - k * 180.0 / 22);
    }

    /** Player anims: 0-22 one step per pitch, 23 spare, 24 taxi (walk-in), 25 wait before launch. */
    static void planeAnims(Spr s, int[] frameOf) {
        for (int k = 0; k < 24; k++) {
            s.anim(st(frameOf[k < 23 ? k : 11], 0, 0, 0));
        }
        int f = frameOf[11];
        s.anim(st(f, 0, 0, 2), st(f, 2, 0, 2), st(f, 4, 0, 2), st(f, 6, 0, 2));
        s.anim(st(f, 0, 0, 3), st(f, 0, -1, 3), st(f, 0, 0, 3), st(f, 0, -1, 3));
    }

    /** Overlay/flame frame per pitch: a w x h box centred 'back' pixels behind the plane's pivot. */
    static int[] pitchBoxes(Spr s, int w, int h, int back, int rgb) {
        int[] f = new int[23];
        for (int k = 0; k < 23; k++) {
            int cx = (int) Math.round(-back * Math.cos(pitch(k)));
            int cy = (int) Math.round(-3 + back * Math.sin(pitch(k)));
            f[k] = s.box(w, h, w / 2 - cx, h / 2 - cy, rgb, true);
        }
        return f;
    }

    static Spr[] buildSprites() {
        Spr[] s = new Spr[31];
        for (int k = 0; k < 31; k++) {
            s[k] = new Spr();
        }
        Spr a;
        // 0 loading strip tiles
        a = s[0];
        a.box(8, 8, 0, 0, BLUE, true);
        a.box(8, 8, 0, 0, YELLOW, true);
        a.anim(st(0, 0, 0, 0));
        // 1 menu frame: corners 0-3, edges 4 top / 5 bottom / 6 left / 7 right, box pieces 8-15
        a = s[1];
        for (int i = 0; i < 4; i++) {
            a.box(8, 8, 0, 0, LIGHT, true);
        }
        a.box(8, 6, 0, 0, BLUE, true);
        a.box(8, 4, 0, 0, BLUE, true);
        a.box(4, 8, 0, 0, BLUE, true);
        a.box(4, 8, 0, 0, BLUE, true);
        for (int i = 8; i < 16; i++) {
            a.box(8, 8, 0, 0, LIGHT, true);
        }
        a.anim(st(0, 0, 0, 0));
        // 2 soft keys (0 right, 1/7 left), 2 plain HUD panel, 3/4 side arrows, 5/6 scroll arrows
        a = s[2];
        a.box(20, 14, 20, 14, RED, true);
        a.box(20, 14, 0, 14, GREEN, true);
        a.box(40, 24, 40, 24, DARK, false);
        a.box(6, 9, 0, 4, YELLOW, true);
        a.box(6, 9, 6, 4, YELLOW, true);
        a.box(9, 6, 4, 0, YELLOW, true);
        a.box(9, 6, 4, 6, YELLOW, true);
        a.box(20, 14, 0, 14, YELLOW, true);
        a.anim(st(0, 0, 0, 0));
        // 3 hills standing on the ground line (anim 0: 4 steps) and status strip tile
        a = s[3];
        a.box(32, 10, 0, 10, GREEN, true);
        a.anim(st(0, 0, 0, 4), st(0, 0, 0, 4), st(0, 0, 0, 4), st(0, 0, 0, 4));
        // 4 help illustrations, anchored bottom left (the help layout draws them at their bottom);
        //   between one and two text lines high, as the layout's scroll range counts them
        a = s[4];
        a.box(40, 16, 0, 16, BLUE, true);
        a.box(40, 16, 0, 16, GREEN, true);
        a.box(40, 16, 0, 16, RED, true);
        a.anim(st(0, 0, 0, 0));
        // 5 menu backdrop (anchor 88,104; tall enough to cover the screen drawn at y 36 under the
        //   header, as the menus do, or at y 104) and 1 reserved height
        a = s[5];
        a.box(176, 280, 88, 104, LIGHT, true);
        a.none(176, 40, 88, 0);
        a.anim(st(0, 0, 0, 0));
        // 6 title animation: 20 steps (step 18 plays a sound)
        a = s[6];
        a.box(120, 40, 60, 20, BLUE, true);
        a.box(100, 30, 50, 15, BLUE, true);
        a.box(80, 20, 40, 10, BLUE, true);
        a.box(60, 12, 30, 6, BLUE, true);
        int[][] title = new int[20][];
        for (int i = 0; i < 20; i++) {
            title[i] = st(i < 4 ? 3 - i : 0, 0, 0, 2);
        }
        a.anim(title);
        // 7 header logo
        a = s[7];
        a.box(120, 24, 60, 0, BLUE, true);
        a.anim(st(0, 0, 0, 0));
        // 8 shop board: 0-9 slot marks (centred; 3 also gives the row gap, 4 cursor), 10-12 header
        //   icons, 13-16 column labels, 17-36 row icons, 37/38 divider pieces
        a = s[8];
        for (int i = 0; i < 39; i++) {
            if (i == 3) {
                a.box(12, 4, 6, 2, GREEN, true);
            } else if (i == 2 || i == 4) {
                a.box(16, 16, 8, 8, YELLOW, false);
            } else if (i == 37) {
                a.box(8, 2, 0, 0, LIGHT, true);
            } else if (i == 38) {
                a.box(2, 7, 0, 0, LIGHT, true);
            } else if (i >= 10 && i <= 12) {
                a.box(12, 12, 0, 0, YELLOW, true);
            } else {
                a.box(12, 12, i >= 13 && i <= 16 ? 0 : 6, 6, (i & 1) == 0 ? BLUE : GREY, true);
            }
        }
        a.anim(st(0, 0, 0, 0));
        // 9 difficulty panel: 0-4 locked, 5-9 open, 10-14 selected, 15-19 goal done, 20 header,
        //   21-25 goal open, 26-30 badges
        a = s[9];
        for (int i = 0; i < 15; i++) {
            a.box(14, 14, 7, 7, i < 5 ? GREY : i < 10 ? BLUE : YELLOW, true);
        }
        for (int i = 15; i < 20; i++) {
            a.box(10, 10, 0, 5, GREEN, true);
        }
        a.box(16, 16, 0, 0, YELLOW, true);
        for (int i = 21; i < 26; i++) {
            a.box(10, 10, 0, 5, GREY, false);
        }
        for (int i = 26; i < 31; i++) {
            a.box(40, 30, 40, 30, RED, true);
        }
        a.anim(st(0, 0, 0, 0));
        // 10 briefing (object at 88,192): figure for steps 0-8, then outlines around the text
        //   boxes that drawBriefing fills at steps 9 (frame 52) and 10-15 (frame 53)
        a = s[10];
        a.box(30, 40, 15, 40, GREEN, true);
        for (int i = 1; i < 52; i++) {
            a.none(8, 8, 0, 0);
        }
        a.box(60, 40, -12, 205, DARK, false);
        a.box(150, 90, 230, 205, DARK, false);
        int[][] brief = new int[16][];
        for (int i = 0; i < 16; i++) {
            brief[i] = i < 9 ? st(0, 0, 0, 3) : i == 9 ? st(52, 0, 110, 3) : st(53, 150, 110, 5);
        }
        a.anim(brief);
        // 11 ending: frame 0 width is the final slide; anims 0-3
        a = s[11];
        a.box(100, 40, 50, 20, YELLOW, true);
        a.box(16, 16, 8, 8, RED, true);
        a.box(24, 24, 12, 12, RED, true);
        a.box(32, 32, 16, 16, RED, true);
        for (int i = 0; i < 4; i++) {
            a.anim(st(i, 0, 0, 4), st(i, 0, -2, 4), st(i, 0, 0, 4));
        }
        // 12 player plane: frames 0-22 by pitch (24x24 box, anchor bottom centre; the body
        //   pivots 3 px above the anchor); anims 0-22 pitch, 24 taxi, 25 wait
        a = s[12];
        int[] planeFrames = new int[23];
        for (int k = 0; k < 23; k++) {
            BufferedImage img = new BufferedImage(28, 28, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.rotate(-pitch(k), 14, 14);
            g.setColor(new Color(RED));
            g.fillRect(4, 11, 20, 6);
            g.setColor(new Color(YELLOW));
            g.fillRect(20, 11, 4, 6);
            g.dispose();
            int c = a.cell("plane" + k, img);
            planeFrames[k] = a.frame(24, 24, 12, 24, new int[][] {{c, -2, 7, 0}});
        }
        planeAnims(a, planeFrames);
        // 13 obstacles / scenery: anims 0-2
        a = s[13];
        a.box(24, 10, 12, 5, WHITE, true);
        a.box(16, 8, 8, 4, WHITE, true);
        a.box(8, 4, 4, 2, DARK, true);
        for (int i = 0; i < 3; i++) {
            a.anim(st(i, 0, 0, 0));
        }
        // 14-16 HUD panels (bottom-right anchored, 64x52) for wing levels 1-3
        for (int lvl = 1; lvl <= 3; lvl++) {
            a = s[13 + lvl];
            a.box(64, 52, 64, 52, DARK, false);                 // 0 panel outline
            if (lvl < 3) {
                a.box(10, 10, 14, 50, DARK, false);             // 1 overlay
                for (int g = 2; g < 10; g++) {
                    a.box(4 * (g - 1), 4, 60, 10, ORANGE, true); // 2-9 speed gauge
                }
                a.box(8, 2, 20, 28, DARK, true);                // 10 scale label tick
                a.box(4, 1, 20, 28, DARK, true);                // 11 scale tick
                if (lvl == 1) {
                    a.box(62, 50, 63, 51, GREY, false);         // 12 frame
                    a.none(40, 4, 60, 16);                      // 13 charge bar area
                } else {
                    a.none(40, 12, 40, 50);                     // 12 distance text box
                    a.box(64, 52, 64, 52, GREY, false);         // 13 frame
                    a.none(40, 4, 60, 16);                      // 14 charge bar area
                    a.box(4, 2, 62, 50, DARK, true);            // 15 text lift
                }
            } else {
                for (int g = 1; g < 14; g++) {
                    a.box(4 * g, 3, 60, 6, ORANGE, true);       // 1-13 speed gauge
                }
                a.none(40, 9, 38, 50);                          // 14 text rows area
                a.box(64, 52, 64, 52, GREY, false);             // 15 frame
                a.none(58, 3, 62, 11);                          // 16 charge bar area
            }
            a.anim(st(0, 0, 0, 0));
        }
        // 17 bottom bar: 0 label plate, 1 bar tile, 10 walk-in ground (anchor Y = H = 24)
        a = s[17];
        a.box(30, 20, 0, 20, DARK, true);
        a.box(48, 12, 0, 12, GREY, true);
        for (int i = 2; i < 10; i++) {
            a.none(8, 8, 0, 0);
        }
        a.none(16, 24, 0, 24);
        a.anim(st(0, 0, 0, 0));
        // 18 ramp: see ramp()
        ramp(s[18]);
        // 19 goal icons
        a = s[19];
        for (int i = 0; i < 5; i++) {
            a.box(12, 12, 0, 0, i == 4 ? YELLOW : GREEN, true);
        }
        a.anim(st(0, 0, 0, 0));
        // 20-22 wing overlays (one frame, anims mirror sprite 12), 24-26 booster overlays
        for (int lvl = 0; lvl < 3; lvl++) {
            a = s[20 + lvl];
            int len = 10 + 4 * lvl;
            int f = a.box(len, 3, len / 2, 5, BLUE, true);
            int[] same = new int[23];
            java.util.Arrays.fill(same, f);
            planeAnims(a, same);
            a = s[24 + lvl];
            planeAnims(a, pitchBoxes(a, 6 + lvl, 4 + lvl, 10, GREY));
        }
        // 23 cloud grid cells (16x16, frame 2 width is the cell size)
        a = s[23];
        a.box(16, 16, 0, 0, WHITE, true);
        a.box(16, 16, 0, 0, LIGHT, true);
        a.box(16, 16, 0, 0, GREY, true);
        a.anim(st(0, 0, 0, 0));
        // 27 booster flame: anims 0-22 by pitch, flickering
        a = s[27];
        int[] flame = pitchBoxes(a, 8, 4, 16, ORANGE);
        for (int k = 0; k < 23; k++) {
            a.anim(st(flame[k], 0, 0, 2), st(flame[k], 0, 1, 2));
        }
        // 28 landing markers: anim 0 resting flag, anim 1 touchdown puff
        a = s[28];
        a.box(4, 12, 2, 12, RED, true);
        a.box(12, 4, 6, 4, GREY, true);
        a.box(18, 6, 9, 6, GREY, true);
        a.anim(st(0, 0, 0, 4), st(0, 0, -1, 4));
        a.anim(st(1, 0, 0, 3), st(2, 0, 0, 3), st(1, 0, 0, 3));
        // 29 splash (centred; smaller than the screen, as the fade over it is drawn one pixel wider)
        a = s[29];
        a.box(160, 192, 80, 96, BLUE, true);
        a.anim(st(0, 0, 0, 0));
        // 30 popup icons
        a = s[30];
        int[] icon = {RED, GREEN, BLUE, YELLOW, ORANGE, GREY};
        for (int i = 0; i < 13; i++) {
            a.box(20, 20, 0, 0, icon[i % icon.length], true);
        }
        a.anim(st(0, 0, 0, 0));
        return s;
    }

    /**
     * Sprite 18, the launch ramp. Frames 17-22 are 24-wide deck slabs (anchor 0,0); frame 24+d is
     * the ramp of difficulty d, built from nested slabs 17, 18, 19 (d+1 times), 20, 21, 22 side by
     * side, each at its own deck height (part y, read as rowOffset). Its width is where distance
     * starts counting and its height is the ramp top above the ground. Anim d is the path the
     * plane's anchor follows down the deck: step dx/dy = position in the ramp frame, step frame =
     * the sprite-12 pitch anim matching the local slope. Other frames are unused placeholders.
     */
    static void ramp(Spr a) {
        for (int i = 0; i < 17; i++) {
            a.none(1, 1, 0, 0);
        }
        for (int j = 17; j <= 22; j++) {
            a.box(24, 6, 0, 0, BROWN, true);
        }
        a.none(1, 1, 0, 0);
        int[][][] paths = new int[5][][];
        for (int d = 0; d < 5; d++) {
            int n = 6 + d;
            int[] ys = new int[n];
            int[][] parts = new int[n][];
            ys[1] = 8;
            for (int i = 2; i <= 2 + d; i++) {
                ys[i] = ys[i - 1] + 14;             // descending slabs (frame 19)
            }
            ys[n - 3] = ys[n - 4] + 10;             // 20: easing out
            ys[n - 2] = ys[n - 3] + 4;              // 21: lowest point
            ys[n - 1] = ys[n - 2] - 6;              // 22: kicker
            for (int i = 0; i < n; i++) {
                int j = i == 0 ? 17 : i == 1 ? 18 : i <= 2 + d ? 19 : i + 17 - d;
                parts[i] = new int[] {j, 24 * i, ys[i], 4};
            }
            int w = 24 * n;
            a.frame(w, ys[n - 2] + 6 + 40, 0, 0, parts);
            // path: deck surface sampled every 6 px, linear between slab centres
            List<int[]> path = new ArrayList<int[]>();
            for (int x = 2; x < w - 1; x += 6) {
                path.add(st(0, x, deck(ys, x), 1));
            }
            for (int i = 0; i < path.size(); i++) {
                int[] p = path.get(i);
                int x0 = Math.max(0, p[1] - 6), x1 = Math.min(w - 1, p[1] + 6);
                double down = Math.toDegrees(Math.atan2(deck(ys, x1) - deck(ys, x0), x1 - x0));
                int k = 22 - Math.abs(90 - (int) Math.round(down)) * 23 / 180;
                p[0] = Math.max(0, Math.min(22, k));
            }
            paths[d] = path.toArray(new int[0][]);
        }
        for (int d = 0; d < 5; d++) {
            a.anim(paths[d]);
        }
    }

    static int deck(int[] ys, int x) {
        double c = (x - 12) / 24.0;
        if (c <= 0) {
            return ys[0];
        }
        if (c >= ys.length - 1) {
            return ys[ys.length - 1];
        }
        int i = (int) c;
        return (int) Math.round(ys[i] + (ys[i + 1] - ys[i]) * (c - i));
    }
}
