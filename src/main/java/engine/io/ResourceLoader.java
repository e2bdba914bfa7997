package engine.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** Reads resources from the application's jar, and splits plain-text resources into lines. */
public final class ResourceLoader {

	/** The whole resource, or null with a printed message where it is missing. */
	public static byte[] load(String name) {
		InputStream in = ResourceLoader.class.getResourceAsStream(name);
		if (in == null) {
			System.out.println("Missing resource " + name);
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
		} catch (IOException e) {
			System.out.println("Unreadable resource " + name);
			return null;
		}
		return out.toByteArray();
	}

	/** The text's lines that are not blank, trimmed. */
	public static String[] lines(byte[] text) {
		Vector lines = split(new String(text), '\n');
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The whole numbers in a line, separated by spaces. */
	public static int[] numbers(String line) {
		Vector values = split(line, ' ');
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt((String) values.elementAt(i));
		}
		return result;
	}

	/* The parts of text between separators, trimmed, without the blank ones. */
	private static Vector split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int end = text.indexOf(separator); start <= text.length(); end = text.indexOf(separator, start)) {
			String part = text.substring(start, end < 0 ? text.length() : end).trim();
			if (part.length() > 0) {
				parts.addElement(part);
			}
			start = end < 0 ? text.length() + 1 : end + 1;
		}
		return parts;
	}
}
