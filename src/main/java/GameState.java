import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// The word-wrapping text box of the intro, ending and help pages. In the text, \n breaks a line
// and %b toggles bold.
public class GameState {
	private static final int LINE_HEIGHT = 18;
	// laid-out lines, first visible line, index just past the last visible line, drawing offset
	public int count;
	public int selectedIndex;
	public int first;
	public int offset;
	private final StringBuffer text = new StringBuffer();
	private final Vector lines = new Vector();
	private int left;
	private int top;
	private int right;
	private int align;
	private int visibleLines;

	public void clear() {
		text.setLength(0);
		lines.removeAllElements();
		count = selectedIndex = first = offset = 0;
	}

	public void addLine(String s) {
		text.append(s);
	}

	// Lays the text out in the box; align 0 is left, any other value centres the lines.
	public void addArea(int left, int top, int right, int bottom, int align) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.align = align;
		visibleLines = (bottom - top) / LINE_HEIGHT;
		lines.removeAllElements();
		String s = text.toString();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		boolean bold = false;
		for (int start = 0, end; start <= s.length(); start = end + 1) {
			end = start;
			while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\n')
				end++;
			String word = s.substring(start, end);
			int wordWidth = GraphicsUtil.stringWidth(null, plain(word));
			int space = lineWidth > 0 ? GraphicsUtil.charWidth(null, ' ') : 0;
			if (lineWidth > 0 && lineWidth + space + wordWidth > right - left) {
				endLine(line, bold);
				lineWidth = space = 0;
			}
			line.append(space > 0 ? " " : "").append(word);
			lineWidth += space + wordWidth;
			for (int i = word.indexOf("%b"); i >= 0; i = word.indexOf("%b", i + 2))
				bold = !bold;
			if (end >= s.length() || s.charAt(end) == '\n') {
				endLine(line, bold);
				lineWidth = 0;
			}
		}
		count = lines.size();
		selectedIndex = 0;
		first = visibleLines;
	}

	// Ends a laid-out line; the next one starts bold when the text is bold here.
	private void endLine(StringBuffer line, boolean bold) {
		lines.addElement(line.toString());
		line.setLength(0);
		if (bold)
			line.append("%b");
	}

	// Moves the visible window n lines, within the text.
	public void scroll(int n) {
		selectedIndex = Math.max(0, Math.min(selectedIndex + n, count - visibleLines));
		first = selectedIndex + visibleLines;
	}

	public boolean isAtEnd() {
		return first >= count;
	}

	// Draws the visible lines, in white when asked; marks shows an arrow where lines are hidden.
	public void draw(Graphics g, boolean white, boolean marks) {
		if (white)
			GraphicsUtil.setColor(g, 0xffffff);
		for (int i = selectedIndex; i < first && i < count; i++) {
			String line = (String) lines.elementAt(i);
			int x = align == 0 ? left : left + (right - left - GraphicsUtil.stringWidth(null, plain(line))) / 2;
			int y = top + offset + (i - selectedIndex) * LINE_HEIGHT;
			boolean bold = false;
			for (int start = 0, end; start <= line.length(); start = end + 2, bold = !bold) {
				end = line.indexOf("%b", start);
				String part = line.substring(start, end < 0 ? end = line.length() : end);
				GraphicsUtil.drawString(g, part, x, y, 0);
				if (bold)
					GraphicsUtil.drawString(g, part, x + 1, y, 0);
				x += GraphicsUtil.stringWidth(null, part);
			}
		}
		if (marks && selectedIndex > 0)
			GraphicsUtil.drawChar(g, '^', right, top, 0);
		if (marks && first < count)
			GraphicsUtil.drawChar(g, 'v', right, top + (visibleLines - 1) * LINE_HEIGHT, 0);
	}

	private static String plain(String s) {
		for (int i; (i = s.indexOf("%b")) >= 0;)
			s = s.substring(0, i) + s.substring(i + 2);
		return s;
	}
}
