// Stand-in replacement for the chat site's servers: placeholder pictures (avatars, smiles) and
// the registration captcha, drawn with java.awt shapes only (no fonts needed) and encoded by ImageIO.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

final class Images {
    /** A solid picture whose colour comes from the path: a disc with two eyes for smiles, a head and shoulders otherwise. */
    static byte[] placeholder(String path, String format) throws IOException {
        boolean smile = path.contains("smile");
        int size = smile ? 24 : 64;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = path.hashCode();
        g.setColor(new Color(0xE0E0E0));
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(64 + (h & 0x7F), 64 + ((h >> 8) & 0x7F), 64 + ((h >> 16) & 0x7F)));
        if (smile) {
            g.fillOval(1, 1, size - 2, size - 2);
            g.setColor(Color.BLACK);
            g.fillOval(7, 8, 3, 3);
            g.fillOval(14, 8, 3, 3);
            g.fillRect(8, 16, 8, 2);
        } else {
            g.fillOval(size / 4, size / 8, size / 2, size / 2);
            g.fillOval(size / 8, size * 5 / 8, size * 3 / 4, size * 3 / 4);
        }
        g.dispose();
        return encode(img, format);
    }

    // Seven segments per digit: a top, b upper right, c lower right, d bottom, e lower left, f upper left, g middle.
    private static final String[] SEGMENTS = {"abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg"};

    /** A JPEG that shows the digits of code as seven-segment figures over a light background. */
    static byte[] captcha(String code) throws IOException {
        int w = 24 * code.length() + 16, hgt = 40;
        BufferedImage img = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF4F0D8));
        g.fillRect(0, 0, w, hgt);
        g.setColor(new Color(0xC8C0A0));
        for (int y = 4; y < hgt; y += 7) g.drawLine(0, y, w, y + 5);
        g.setColor(new Color(0x203060));
        for (int i = 0; i < code.length(); i++) {
            int x = 10 + i * 24, y = 6 + (i % 2) * 3, len = 14, t = 3;
            for (char s : SEGMENTS[code.charAt(i) - '0'].toCharArray()) {
                switch (s) {
                    case 'a': g.fillRect(x, y, len, t); break;
                    case 'b': g.fillRect(x + len - t, y, t, len); break;
                    case 'c': g.fillRect(x + len - t, y + len, t, len); break;
                    case 'd': g.fillRect(x, y + 2 * len - t, len, t); break;
                    case 'e': g.fillRect(x, y + len, t, len); break;
                    case 'f': g.fillRect(x, y, t, len); break;
                    default: g.fillRect(x, y + len - 1, len, t);
                }
            }
        }
        g.dispose();
        return encode(img, "jpg");
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format.equals("jpg") ? "jpeg" : format, out)) throw new IOException("no writer for " + format);
        return out.toByteArray();
    }
}
