/*
 * Serves generated files from memory by URL path, where each key keeps a leading slash: put stores
 * bytes at once, and lazy registers a maker that get runs at most once per path, under a lock on
 * that path's entry, before caching its result. For paths like /gen/img/WxH/RRGGBB(-RRGGBB).png or
 * .jpg, get paints a diagonal gradient with each side capped at 2048 and caches it as well. The
 * static helpers build the bytes behind these paths: MD5 hex strings, zips with a fixed entry
 * time, a PNG encoder that picks the cheapest filter for each row, JPEG through ImageIO, and 8-bit
 * mono WAV tones. They also draw the pictures: sticker shapes, animated badges and their SVG form,
 * 512x512 lookup tables and previews from a filter recipe, and poster covers drawn from sprite
 * JSON in zIndex order.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Files the server hands out by URL: package zips, LUT filters, stickers, covers, avatars, audio.
 * Everything is made at start (or on first request for /gen/ images) from the seed data and kept in
 * memory; no binary besides one font is stored in the repository.
 */
final class Assets {
    static final class Blob {
        final byte[] data;
        final String type;

        Blob(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    private static final Pattern GEN_IMG = Pattern.compile(
            "/gen/img/(\\d{1,4})x(\\d{1,4})/([0-9a-fA-F]{6})(?:-([0-9a-fA-F]{6}))?\\.(png|jpg)");

    private final Map<String, Blob> mBlobs = new ConcurrentHashMap<>();
    private final Map<String, Object[]> mLazy = new ConcurrentHashMap<>();
    final String base;

    Assets(String base) {
        this.base = base;
    }

    /** Stores a file under a path (no leading slash) and returns its full URL. */
    String put(String path, byte[] data, String type) {
        mBlobs.put("/" + path, new Blob(data, type));
        return base + path;
    }

    /** Like put, but the file is made on its first request (covers, previews, photos). */
    String lazy(String path, Supplier<byte[]> maker, String type) {
        mLazy.put("/" + path, new Object[]{maker, type});
        return base + path;
    }

    Blob get(String path) {
        Blob b = mBlobs.get(path);
        Object[] lazy = b == null ? mLazy.get(path) : null;
        if (lazy != null) {
            synchronized (lazy) {
                b = mBlobs.get(path);
                if (b == null) {
                    @SuppressWarnings("unchecked")
                    Supplier<byte[]> maker = (Supplier<byte[]>) lazy[0];
                    b = new Blob(maker.get(), (String) lazy[1]);
                    mBlobs.put(path, b);
                }
            }
        }
        if (b == null) {
            Matcher m = GEN_IMG.matcher(path);
            if (m.matches()) {
                int w = Math.min(2048, Integer.parseInt(m.group(1)));
                int h = Math.min(2048, Integer.parseInt(m.group(2)));
                BufferedImage img = gradient(Math.max(1, w), Math.max(1, h), color(m.group(3)),
                        color(m.group(4) == null ? m.group(3) : m.group(4)));
                boolean jpg = "jpg".equals(m.group(5));
                b = new Blob(jpg ? jpeg(img) : png(img), jpg ? "image/jpeg" : "image/png");
                mBlobs.put(path, b);
            }
        }
        return b;
    }

    boolean remove(String path) {
        return mBlobs.remove(path) != null;
    }

    // region bytes

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A flat zip with a fixed entry time, so the same content always has the same md5. */
    static byte[] zip(Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    ZipEntry entry = new ZipEntry(e.getKey());
                    entry.setTime(946684800000L);
                    zip.putNextEntry(entry);
                    zip.write(e.getValue());
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * PNG (RGBA, 8 bit) with each row filtered by whichever of none/sub/up/average is smallest,
     * which keeps gradients and lookup tables small.
     */
    static byte[] png(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int stride = w * 4;
        byte[] prev = new byte[stride];
        byte[] row = new byte[stride];
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream(h * (stride + 1));
        byte[][] candidates = new byte[4][stride];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                row[4 * x] = (byte) (c >> 16);
                row[4 * x + 1] = (byte) (c >> 8);
                row[4 * x + 2] = (byte) c;
                row[4 * x + 3] = (byte) (c >>> 24);
            }
            int best = 0;
            long bestSum = Long.MAX_VALUE;
            for (int f = 0; f < 4; f++) {
                long sum = 0;
                for (int i = 0; i < stride; i++) {
                    int left = i >= 4 ? row[i - 4] & 0xff : 0;
                    int up = prev[i] & 0xff;
                    int pred = f == 0 ? 0 : f == 1 ? left : f == 2 ? up : (left + up) / 2;
                    byte v = (byte) ((row[i] & 0xff) - pred);
                    candidates[f][i] = v;
                    sum += Math.abs(v);
                }
                if (sum < bestSum) {
                    bestSum = sum;
                    best = f;
                }
            }
            raw.write(best);
            raw.write(candidates[best], 0, stride);
            byte[] t = prev;
            prev = row;
            row = t;
        }
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(6);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeBigInt(ihdr, w);
        writeBigInt(ihdr, h);
        ihdr.write(new byte[]{8, 6, 0, 0, 0}, 0, 5);
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        writeBigInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(t);
        crc.update(data);
        writeBigInt(out, (int) crc.getValue());
    }

    private static void writeBigInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    static byte[] jpeg(BufferedImage img) {
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return write(rgb, "jpg");
    }

    private static byte[] write(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A mono 8 kHz, 8-bit WAV: a soft tone of the given length (stands in for recorded audio). */
    static byte[] wav(int seconds, int hz) {
        int rate = 8000;
        int n = rate * Math.max(1, seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + n);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate);
        writeShort(out, 1);
        writeShort(out, 8);
        writeAscii(out, "data");
        writeInt(out, n);
        for (int i = 0; i < n; i++) {
            out.write(128 + (int) (40 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (char c : s.toCharArray()) {
            out.write(c);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v & 0xffff);
        writeShort(out, v >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    // endregion

    // region images

    /** "#RRGGBB", "#AARRGGBB" (Android order) or "RRGGBB"; anything else is grey. */
    static Color color(String s) {
        if (s == null) {
            return Color.GRAY;
        }
        String h = s.startsWith("#") ? s.substring(1) : s;
        try {
            if (h.length() == 8) {
                long v = Long.parseLong(h, 16);
                return new Color((int) (v >> 16) & 0xff, (int) (v >> 8) & 0xff, (int) v & 0xff, (int) (v >> 24) & 0xff);
            }
            return new Color(Integer.parseInt(h, 16));
        } catch (NumberFormatException e) {
            return Color.GRAY;
        }
    }

    static Graphics2D smooth(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    static BufferedImage gradient(int w, int h, Color from, Color to) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(img);
        g.setPaint(new GradientPaint(0, 0, from, w, h, to));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /** Sticker art: a named shape in one colour on a transparent square. */
    static BufferedImage shape(String name, Color c, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(img);
        g.setColor(c);
        g.fill(outline(name, size * 0.08, size * 0.08, size * 0.84, size * 0.84));
        g.dispose();
        return img;
    }

    static Shape outline(String name, double x, double y, double w, double h) {
        Path2D p = new Path2D.Double();
        switch (name == null ? "" : name) {
            case "heart":
                p.moveTo(x + w / 2, y + h);
                p.curveTo(x - w * 0.1, y + h * 0.55, x + w * 0.05, y - h * 0.1, x + w / 2, y + h * 0.28);
                p.curveTo(x + w * 0.95, y - h * 0.1, x + w * 1.1, y + h * 0.55, x + w / 2, y + h);
                p.closePath();
                return p;
            case "star":
                for (int i = 0; i < 10; i++) {
                    double r = (i % 2 == 0 ? 0.5 : 0.2) * Math.min(w, h);
                    double a = Math.PI / 2 + i * Math.PI / 5;
                    double px = x + w / 2 + r * Math.cos(a);
                    double py = y + h / 2 - r * Math.sin(a);
                    if (i == 0) {
                        p.moveTo(px, py);
                    } else {
                        p.lineTo(px, py);
                    }
                }
                p.closePath();
                return p;
            case "sun":
                p.append(new Ellipse2D.Double(x + w * 0.25, y + h * 0.25, w * 0.5, h * 0.5), false);
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    double cx = x + w / 2 + Math.cos(a) * w * 0.4;
                    double cy = y + h / 2 + Math.sin(a) * h * 0.4;
                    p.append(new Ellipse2D.Double(cx - w * 0.06, cy - h * 0.06, w * 0.12, h * 0.12), false);
                }
                return p;
            case "cloud":
                p.append(new Ellipse2D.Double(x, y + h * 0.4, w * 0.5, h * 0.45), false);
                p.append(new Ellipse2D.Double(x + w * 0.25, y + h * 0.2, w * 0.5, h * 0.55), false);
                p.append(new Ellipse2D.Double(x + w * 0.5, y + h * 0.4, w * 0.5, h * 0.45), false);
                return p;
            case "drop":
                p.moveTo(x + w / 2, y);
                p.curveTo(x + w * 0.9, y + h * 0.5, x + w, y + h, x + w / 2, y + h);
                p.curveTo(x, y + h, x + w * 0.1, y + h * 0.5, x + w / 2, y);
                p.closePath();
                return p;
            case "rect":
                return new RoundRectangle2D.Double(x, y, w, h, w * 0.2, h * 0.2);
            default:
                return new Ellipse2D.Double(x, y, w, h);
        }
    }

    /**
     * An emotion-text frame: a badge in the background colour with marks in the text colour; frame
     * k moves the marks so a multi-frame text animates.
     */
    static BufferedImage badge(Color bg, Color fg, String mark, int frame) {
        BufferedImage img = new BufferedImage(160, 80, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(img);
        g.setColor(bg);
        g.fill(new RoundRectangle2D.Double(4, 4, 152, 72, 36, 36));
        g.setColor(fg);
        for (int i = 0; i < 3; i++) {
            double cx = 30 + i * 50 + (frame - 1) * 8;
            g.fill(outline(mark, cx - 14, 26, 28, 28));
        }
        g.dispose();
        return img;
    }

    /**
     * The badge as SVG: the background in the badge colour, the marks in markColor (an emotion
     * text's transformColor, which the app replaces with the text's colour).
     */
    static byte[] badgeSvg(Color bg, String markColor, String mark, int frame) {
        StringBuilder sb = new StringBuilder();
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"160\" height=\"80\" viewBox=\"0 0 160 80\">");
        sb.append(String.format(java.util.Locale.ROOT, "<rect x=\"4\" y=\"4\" width=\"152\" height=\"72\" rx=\"18\" ry=\"18\" fill=\"#%06X\"/>",
                bg.getRGB() & 0xFFFFFF));
        for (int i = 0; i < 3; i++) {
            double cx = 30 + i * 50 + (frame - 1) * 8;
            sb.append("<path fill=\"").append(markColor).append("\" d=\"")
                    .append(svgPath(outline(mark, cx - 14, 26, 28, 28))).append("\"/>");
        }
        sb.append("</svg>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String svgPath(Shape shape) {
        StringBuilder d = new StringBuilder();
        double[] c = new double[6];
        for (java.awt.geom.PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            switch (type) {
                case java.awt.geom.PathIterator.SEG_MOVETO:
                    d.append(String.format(java.util.Locale.ROOT, "M%.2f %.2f", c[0], c[1]));
                    break;
                case java.awt.geom.PathIterator.SEG_LINETO:
                    d.append(String.format(java.util.Locale.ROOT, "L%.2f %.2f", c[0], c[1]));
                    break;
                case java.awt.geom.PathIterator.SEG_QUADTO:
                    d.append(String.format(java.util.Locale.ROOT, "Q%.2f %.2f %.2f %.2f", c[0], c[1], c[2], c[3]));
                    break;
                case java.awt.geom.PathIterator.SEG_CUBICTO:
                    d.append(String.format(java.util.Locale.ROOT, "C%.2f %.2f %.2f %.2f %.2f %.2f",
                            c[0], c[1], c[2], c[3], c[4], c[5]));
                    break;
                default:
                    d.append('Z');
                    break;
            }
        }
        return d.toString();
    }

    /**
     * The 512x512 lookup image GPUImage's lookup filter reads: 8x8 tiles of 64x64, blue picks the
     * tile, red runs along x and green along y. Each colour is passed through the filter's recipe.
     */
    static BufferedImage lut(JsonObject recipe) {
        double[] p = recipe(recipe);
        BufferedImage img = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        for (int b = 0; b < 64; b++) {
            int tx = (b % 8) * 64;
            int ty = (b / 8) * 64;
            for (int g = 0; g < 64; g++) {
                for (int r = 0; r < 64; r++) {
                    img.setRGB(tx + r, ty + g, filter(p, r / 63.0, g / 63.0, b / 63.0));
                }
            }
        }
        return img;
    }

    /** An image with a filter's recipe applied to every pixel (the filter's preview icon). */
    static BufferedImage filtered(BufferedImage src, JsonObject recipe) {
        double[] p = recipe(recipe);
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                int c = src.getRGB(x, y);
                out.setRGB(x, y, filter(p, ((c >> 16) & 0xff) / 255.0, ((c >> 8) & 0xff) / 255.0, (c & 0xff) / 255.0));
            }
        }
        return out;
    }

    /** A recipe's numbers: sepia (0/1), saturation, contrast, brightness, warmth, fade. */
    private static double[] recipe(JsonObject r) {
        return new double[]{r.has("sepia") && r.get("sepia").getAsBoolean() ? 1 : 0, dbl(r, "saturation", 1),
                dbl(r, "contrast", 1), dbl(r, "brightness", 0), dbl(r, "warmth", 0), dbl(r, "fade", 0)};
    }

    /** One colour through a recipe: sepia, saturation, contrast, brightness, warmth, fade. */
    private static int filter(double[] p, double r, double g, double b) {
        if (p[0] == 1) {
            double nr = r * 0.393 + g * 0.769 + b * 0.189;
            double ng = r * 0.349 + g * 0.686 + b * 0.168;
            double nb = r * 0.272 + g * 0.534 + b * 0.131;
            r = nr;
            g = ng;
            b = nb;
        }
        double lum = 0.299 * r + 0.587 * g + 0.114 * b;
        r = lum + (r - lum) * p[1];
        g = lum + (g - lum) * p[1];
        b = lum + (b - lum) * p[1];
        r = (r - 0.5) * p[2] + 0.5 + p[3] + p[4];
        g = (g - 0.5) * p[2] + 0.5 + p[3] + p[4] * 0.3;
        b = (b - 0.5) * p[2] + 0.5 + p[3] - p[4];
        r = r * (1 - p[5]) + 0.5 * p[5];
        g = g * (1 - p[5]) + 0.5 * p[5];
        b = b * (1 - p[5]) + 0.5 * p[5];
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(double v) {
        return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    private static double dbl(JsonObject o, String key, double def) {
        return o != null && o.has(key) ? o.get(key).getAsDouble() : def;
    }

    /**
     * A cover for a poster: its meta (PosterData JSON) drawn as shapes: background colour, the photo
     * slot(s) as a soft gradient (or the given photo colour), text as lines in the font colour,
     * stickers as their shapes.
     */
    static BufferedImage cover(JsonObject meta, Color photo, Map<Long, JsonObject> stickers) {
        JsonObject rate = meta.has("stateRate") ? meta.getAsJsonObject("stateRate") : new JsonObject();
        int rw = Math.max(1, (int) dbl(rate, "width", 3));
        int rh = Math.max(1, (int) dbl(rate, "height", 4));
        int w = 360;
        int h = Math.max(1, w * rh / rw);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(img);
        JsonObject bg = meta.has("bg") ? meta.getAsJsonObject("bg") : new JsonObject();
        g.setColor(color(Json.str(bg, "color") == null ? "#FFFFFF" : Json.str(bg, "color")));
        g.fillRect(0, 0, w, h);
        drawSprites(g, Json.objects(meta.get("sprites")), w, h, photo, stickers);
        g.dispose();
        return img;
    }

    private static void drawSprites(Graphics2D g, List<JsonObject> sprites, int w, int h, Color photo,
                                    Map<Long, JsonObject> stickers) {
        List<JsonObject> sorted = new ArrayList<>(sprites);
        sorted.sort(Comparator.comparingLong(s -> Json.num(s, "zIndex")));
        for (JsonObject s : sorted) {
            double x = dbl(s, "x", 0) * w;
            double y = dbl(s, "y", 0) * h;
            double sw = dbl(s, "width", 0) * w;
            double sh = dbl(s, "height", 0) * h;
            switch (Json.integer(s, "type")) {
                case 1:
                    g.setPaint(new GradientPaint((float) x, (float) y, photo, (float) (x + sw), (float) (y + sh),
                            photo.brighter()));
                    g.fill(new Rectangle2D.Double(x, y, sw, sh));
                    break;
                case 2:
                    JsonObject font = s.has("font") ? s.getAsJsonObject("font") : new JsonObject();
                    g.setColor(color(Json.str(font, "color") == null ? "#FFFFFF" : Json.str(font, "color")));
                    double lineH = Math.max(2, dbl(font, "size", 0.04) * w);
                    g.setStroke(new BasicStroke((float) (lineH * 0.6), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    int lines = Math.max(1, (int) (sh / (lineH * 1.4)));
                    for (int i = 0; i < lines; i++) {
                        double ly = y + lineH * 0.7 + i * lineH * 1.4;
                        double len = i == lines - 1 && lines > 1 ? sw * 0.6 : sw * 0.9;
                        double lx = "center".equals(Json.str(font, "textAlign")) ? x + (sw - len) / 2 : x + sw * 0.05;
                        g.draw(new java.awt.geom.Line2D.Double(lx, ly, lx + len, ly));
                    }
                    break;
                case 3:
                    JsonObject st = s.has("sticker") ? s.getAsJsonObject("sticker") : new JsonObject();
                    JsonObject art = stickers.get(Json.num(st, "id"));
                    g.setColor(color(art == null ? "#FFC107" : Json.str(art, "color")));
                    g.fill(outline(art == null ? "circle" : Json.str(art, "shape"), x, y, sw, sh));
                    break;
                case 99:
                    drawSprites(g, Json.objects(s.get("children")), w, h, photo, stickers);
                    break;
                default:
                    break;
            }
        }
    }

    // endregion
}
