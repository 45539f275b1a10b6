import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image cut into equal frames, with a frame sequence, a position and a hit box.
public class Sprite {
	public int x;
	public int y;
	public int width;
	public int height;
	public byte[] frames;
	public short collisionX;
	public short collisionY;
	public short collisionWidth;
	public short collisionHeight;
	private Image image;
	private int[] cellX;
	private int[] cellY;
	private int frame;

	public Sprite() {
	}

	public Sprite(Image image, int x, int y, int width, int height, int count) {
		setFrames(image, x, y, width, height, count);
	}

	public Sprite(Image image, int width, int height) {
		this(image, 0, 0, width, height, (image.getWidth() / width) * (image.getHeight() / height));
	}

	// Cuts count cells of width x height row by row, starting at (left, top); a row that is full
	// goes on at the left edge of the image.
	public void setFrames(Image image, int left, int top, int width, int height, int count) {
		this.image = image;
		this.width = width;
		this.height = height;
		cellX = new int[count];
		cellY = new int[count];
		for (int i = 0; i < count; i++) {
			if (left + width > image.getWidth()) {
				left = 0;
				top += height;
			}
			cellX[i] = left;
			cellY[i] = top;
			left += width;
		}
		frames = null;
		frame = 0;
		setHitBox(0, 0, width, height);
	}

	// The frame sequence; null steps through the cells themselves.
	public void setFrames(byte[] sequence) {
		frames = sequence;
		frame = 0;
	}

	public void setFrame(int index) {
		frame = index;
	}

	public void animate() {
		frame = (frame + 1) % (frames == null ? cellX.length : frames.length);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setHitBox(int x, int y, int width, int height) {
		collisionX = (short) x;
		collisionY = (short) y;
		collisionWidth = (short) width;
		collisionHeight = (short) height;
	}

	public void paint(Graphics g) {
		int cell = frames == null ? frame : frames[frame];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.drawImage(image, x - cellX[cell], y - cellY[cell], Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
