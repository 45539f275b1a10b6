import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing and resource helpers. While the bitmap font /font.png (ASCII 32 to 126 in 16 columns of
// equal cells) is active, text is drawn with it; otherwise with the device font.
public final class GraphicsUtil {
	private static final int FONT_COLUMNS = 16;
	private static final int FONT_ROWS = 6;
	private static Image fontImage;
	private static int glyphWidth;
	private static int glyphHeight;
	private static boolean fontActive;
	private static byte[] background;

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static InputStream openResource(String path) {
		return GraphicsUtil.class.getResourceAsStream(path);
	}

	// The whole resource, or null when it is missing.
	public static byte[] loadBytes(String path) {
		InputStream in = openResource(path);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	// Anchor 0 puts the top left corner at (x, y), 5 centres the image on x with its top at y.
	public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor == 5 ? Graphics.HCENTER | Graphics.TOP : Graphics.TOP | Graphics.LEFT);
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public static void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	// Align 0 draws at (x, y), 1 centres the text on the screen width, 7 centres it on (x, y).
	public static void drawString(Graphics g, String s, int x, int y, int align) {
		if (align == 1) {
			x = (GameScreen.canvasWidth - stringWidth(null, s)) / 2;
		} else if (align == 7) {
			x -= stringWidth(null, s) / 2;
			y -= fontHeight(null) / 2;
		}
		if (!fontActive) {
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int i = 0; i < s.length(); i++, x += glyphWidth) {
			int glyph = s.charAt(i) - 32;
			if (glyph < 0 || glyph >= FONT_COLUMNS * FONT_ROWS)
				glyph = '?' - 32;
			g.clipRect(x, y, glyphWidth, glyphHeight);
			g.drawImage(fontImage, x - glyph % FONT_COLUMNS * glyphWidth, y - glyph / FONT_COLUMNS * glyphHeight, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	public static void drawChar(Graphics g, char c, int x, int y, int align) {
		drawString(g, String.valueOf(c), x, y, align);
	}

	// A null font means the current text font.
	public static int stringWidth(Font font, String s) {
		if (font == null && fontActive)
			return s.length() * glyphWidth;
		return (font == null ? Font.getDefaultFont() : font).stringWidth(s);
	}

	public static int charWidth(Font font, char c) {
		return stringWidth(font, String.valueOf(c));
	}

	public static int fontHeight(Font font) {
		if (font == null && fontActive)
			return glyphHeight;
		return (font == null ? Font.getDefaultFont() : font).getHeight();
	}

	// The font text is drawn with: null while the bitmap font is active.
	public static Font getFont(Graphics g) {
		return fontActive ? null : g.getFont();
	}

	public static boolean isFontLoaded() {
		return fontImage != null;
	}

	public static void loadFont(String path) {
		fontImage = loadImage(path);
		glyphWidth = fontImage.getWidth() / FONT_COLUMNS;
		glyphHeight = fontImage.getHeight() / FONT_ROWS;
	}

	public static void setFontActive(boolean active) {
		fontActive = active && fontImage != null;
	}

	public static void releaseFont() {
		fontImage = null;
		fontActive = false;
	}

	// The background table of /bg.bin: one RGB colour (3 bytes) per round.
	public static void applyBackground(byte[] table) {
		background = table;
	}

	// The 16x16 wall tile of round n (1 to 100): the round's colour with a darker lower right edge.
	public static Image loadTileImage(int n) {
		int rgb = 0x808080;
		if (background != null && background.length >= n * 3)
			rgb = (background[n * 3 - 3] & 255) << 16 | (background[n * 3 - 2] & 255) << 8 | background[n * 3 - 1] & 255;
		int[] pixels = new int[16 * 16];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = i % 16 == 15 || i >= 240 ? rgb >> 1 & 0x7f7f7f : rgb;
		return Image.createRGBImage(pixels, 16, 16, false);
	}

	public static void reset() {
		background = null;
		releaseFont();
	}
}
