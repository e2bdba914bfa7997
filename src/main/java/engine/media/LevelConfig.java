package engine.media;

import engine.io.ResourceLoader;

import java.util.Hashtable;

/** Settings read from text lines of the form key=value. Numbers may be written 0x... in hex. */
public class LevelConfig {

	private final Hashtable values = new Hashtable();

	public LevelConfig(byte[] data) {
		String[] lines = ResourceLoader.lines(data);
		for (int i = 0; i < lines.length; i++) {
			int split = lines[i].indexOf('=');
			if (split > 0) {
				values.put(lines[i].substring(0, split).trim(), lines[i].substring(split + 1).trim());
			}
		}
	}

	public int getInt(String key) {
		String value = (String) values.get(key);
		return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
	}
}
