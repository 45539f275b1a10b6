import java.util.Hashtable;

// The game's texts, from the resource /text.txt: one key=value line each (UTF-8), where \n in a
// value stands for a line break.
public class StringTable {
	private static final Hashtable texts = new Hashtable();

	public StringTable() {
		try {
			String s = new String(GraphicsUtil.loadBytes("/text.txt"), "UTF-8");
			for (int start = 0, end; start < s.length(); start = end + 1) {
				if ((end = s.indexOf('\n', start)) < 0)
					end = s.length();
				String line = s.substring(start, end);
				int equals = line.indexOf('=');
				if (equals <= 0 || line.startsWith("#"))
					continue;
				StringBuffer value = new StringBuffer(line.substring(equals + 1).trim());
				for (int i; (i = value.toString().indexOf("\\n")) >= 0;)
					value.delete(i, i + 2).insert(i, '\n');
				texts.put(line.substring(0, equals).trim(), value.toString());
			}
		} catch (Exception e) {
		}
	}

	// The text of key, or the key itself when there is none.
	public static String get(String key) {
		String text = (String) texts.get(key);
		return text == null ? key : text;
	}

	public static boolean has(String key) {
		return texts.containsKey(key);
	}
}
