/*
 * Shared text helpers for the game. They draw outlined strings, print debug lines, load a resource
 * as a UTF-8 string, and split text into lines that fit a pixel width. A shared Random and a
 * default Font are created once in the static block.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
	public static final Random random;
	public static Font defaultFont;
	private static String[] cachedLines;
	private static String cachedText;
	private static int cachedCount;
	
	static {
		random = new Random();
		TextUtil.defaultFont = Font.getFont(64, 0, 8);
		TextUtil.cachedLines = null;
		TextUtil.cachedText = null;
		TextUtil.cachedCount = 0;
	}
	
	/**
	 * Draws s four times in colour n3, offset one pixel left, right, up and down. It then draws s
	 * once in n4 at (n, n2), giving a one-pixel outline. n5 picks one of three anchors and must be
	 * 0 to 2.
	 */
	public static final void drawOutlinedText(final Graphics graphics,
			final String s, int n, final int n2, final int n3, final int n4,
			final int n5) {
		graphics.setColor(n3);
		final byte[] array = { 0, 17, 24 };
		graphics.drawSubstring(s, 0, s.length(), n - 1, n2, array[n5]);
		graphics.drawSubstring(s, 0, s.length(), n + 1, n2, array[n5]);
		graphics.drawSubstring(s, 0, s.length(), n, n2 - 1, array[n5]);
		graphics.drawSubstring(s, 0, s.length(), n, n2 + 1, array[n5]);
		graphics.setColor(n4);
		graphics.drawSubstring(s, 0, s.length(), n, n2, array[n5]);
	}
	
	public static final void printDebug(final String str) {
		System.out.println(new StringBuffer().append("[debug1]:").append(str)
				.toString());
	}
	
	public static final String readResourceText(final String name) {
		Object o = null;
		// A missing resource yields an empty string rather than null.
		InputStream resourceAsStream = "".getClass().getResourceAsStream(name);
		if (resourceAsStream == null) {
			return "";
		}
		try {
			int available = resourceAsStream.available();
			// When available() reports 0, the stream is read to the end in 2048-byte chunks only
			// to count its bytes. It is then reopened, because the first stream is used up.
			if (available == 0) {
				final byte[] b = new byte['\u0800'];
				int n = 0;
				while (true) {
					final int read = resourceAsStream.read(b);
					if (read == -1) {
						break;
					}
					available += read;
				}
				resourceAsStream = "".getClass().getResourceAsStream(name);
			}
			final byte[] b2 = new byte[available];
			resourceAsStream.read(b2);
			resourceAsStream.close();
			// Any IOException while reading gives "" instead of an exception.
			o = new String(b2, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return "";
		}
		return (String) o;
	}
	
	/**
	 * Splits s at line ends and wraps each piece to width n pixels in font. It returns null if an
	 * exception occurs.
	 */
	public static final String[] cutMoreLines(final String s, final int n,
			final Font font) {
		String[] substring = null;
		final Vector vector = new Vector();
		int n2 = 0;
		final int length = s.length();
		int n3 = 0;
		int n4 = 0;
		// This one character's width is used to estimate how many characters to drop when a line
		// is too wide.
		final int stringWidth = font.stringWidth("\u5bbd");
		try {
			for (int i = 0; i < s.length(); ++i) {
				if (s.charAt(i) == '\r') {
					++i;
				}
				// A segment ends at a newline or at the string's last character.
				if (s.charAt(i) == '\n' || i == length - 1) {
					if (s.charAt(n3) == ' ') {
						++n3;
					}
					++n4;
					// On the first segment, a leading byte-order mark is skipped.
					if (n4 == 1 && s.charAt(0) == '\ufeff') {
						++n3;
					}
					final int n5 = i - 1;
					String substring2;
					// For CRLF text, i is on the '\n' after the skip, so ending at i-1 leaves out
					// the '\r'.
					if (s.charAt(i) == '\n') {
						substring2 = s.substring(n3, i - 1);
					} else {
						substring2 = s.substring(n3, i + 1);
					}
					int length2 = substring2.length();
					while (!substring2.equals("")) {
						final int substringWidth = font.substringWidth(
								substring2, 0, length2);
						// If the text overshoots n by more than 2 px, the overshoot divided by the
						// character width is dropped, or at least one character. For example,
						// n=100, width 130, char width 12 gives 30/12=2 dropped. Otherwise the
						// fitting prefix is stored and the loop continues on the rest.
						if (substringWidth - (n + n2) > 2) {
							final int n6 = (substringWidth - (n + n2))
									/ stringWidth;
							if (n6 > 0) {
								length2 -= n6;
							} else {
								--length2;
							}
						} else {
							n2 = 0;
							vector.addElement(substring2.substring(0, length2));
							substring2 = substring2.substring(length2,
									substring2.length());
							length2 = substring2.length();
						}
					}
					// The next segment starts just past this segment's end.
					n3 = i + 1;
				}
			}
			substring = new String[vector.size()];
			for (int j = 0; j < substring.length; ++j) {
				substring[j] = (String) vector.elementAt(j);
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append(
					"Load_cutMoreLines error..........").append(ex)
					.toString());
		}
		return substring;
	}
}
