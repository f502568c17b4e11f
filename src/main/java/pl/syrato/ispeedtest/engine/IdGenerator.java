/*
 * Builds hexadecimal identifiers by hashing a string made of the current time, the device's
 * Settings.Secure ANDROID_ID, a random number and a per-process counter. generateId builds that
 * string; sha1 packs it into big-endian words with stringToWords, pads and compresses them in
 * sha1Transform into five words, and converts those with wordsToHex into 40 lowercase hex digits.
 * setContext must be called before generateId, which reads the secure setting through the stored
 * Context.
 */
package pl.syrato.ispeedtest.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.util.Date;

class IdGenerator {

	private static Context context;
	/**
	 * Incremented on every call, so two calls in the same millisecond still hash different
	 * strings.
	 */
	static private int counter = 0;

	public static void setContext(Context c) {
		context = c;
	}

	@SuppressLint("DefaultLocale")
	public static String generateId(int length) {

		// Five words of eight hex digits give 40 characters, so longer requests are clamped; a
		// negative length makes substring throw.
		if (length > 40)
			length = 40;

		long time = new Date().getTime();
		long random = (long) (Math.random() * Long.MAX_VALUE);
		String secureId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		if (secureId == null)
			secureId = "";

		return hash(time + secureId + random + counter++).toUpperCase()
				.substring(0, length);
	}

	private static String hash(String str) {
		return sha1(str);
	}

	private static String sha1(String str) {
		return wordsToHex(sha1Transform(stringToWords(str), str.length() * 8));
	}

	private static int[] sha1Transform(int[] x, int len) {

		// Sets the bit just after the message: len>>5 picks the word and 24 - len%32 the position.
		// For one character, len=8, x[0] gets 128<<16.
		x[len >> 5] |= 128 << 24 - len % 32;
		// Stores the bit length in the last word of the 16-word block holding the padding; for
		// len=8, (8+64)>>9<<4 is 0, so x[15]=8.
		x[(len + 64 >> 9 << 4) + 15] = len;

		int[] w = new int[80];
		int a = 1732584193;
		int b = -271733879;
		int c = -1732584194;
		int d = 271733878;
		int e = -1009589776;

		for (int i = 0; i < x.length; i += 16) {
			int olda = a;
			int oldb = b;
			int oldc = c;
			int oldd = d;
			int olde = e;

			for (int j = 0; j < 80; j++) {
				if (j < 16) {
					w[j] = x[i + j];
				} else {
					w[j] = rotateLeft(w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16], 1);
				}
				int t = safeAdd(safeAdd(rotateLeft(a, 5), sha1F(j, b, c, d)),
						safeAdd(safeAdd(e, w[j]), sha1K(j)));
				e = d;
				d = c;
				c = rotateLeft(b, 30);
				b = a;
				a = t;
			}

			a = safeAdd(a, olda);
			b = safeAdd(b, oldb);
			c = safeAdd(c, oldc);
			d = safeAdd(d, oldd);
			e = safeAdd(e, olde);
		}

		return new int[] { a, b, c, d, e };
	}

	private static int sha1F(int t, int b, int c, int d) {
		if (t < 20)
			return b & c | ~b & d;
		if (t < 40)
			return b ^ c ^ d;
		if (t < 60)
			return b & c | b & d | c & d;
		return b ^ c ^ d;
	}

	private static int sha1K(int t) {
		if (t < 20)
			return 1518500249;
		if (t < 40)
			return 1859775393;
		if (t < 60)
			return -1894007588;
		return -899497514;
	}

	private static int safeAdd(int x, int y) {
		// Adds the 16-bit halves separately and carries lsw>>16 upward; the final shift drops
		// overflow, so the result equals the wrapped sum x + y.
		int lsw = (x & 65535) + (y & 65535);
		int msw = (x >> 16) + (y >> 16) + (lsw >> 16);
		return msw << 16 | lsw & 65535;
	}

	private static int rotateLeft(int num, int cnt) {
		return num << cnt | num >>> 32 - cnt;
	}

	private static int[] stringToWords(String str) {
		int[] x = new int[str.length() * 16];
		for (int i = 0; i < str.length() * 8; i += 8) {
			// Places one character per byte, most significant first, four per word, keeping only
			// the low 8 bits of each char.
			x[i >> 5] |= (str.charAt(i / 8) & 255) << 24 - i % 32;
		}
		return x;
	}

	private static String wordsToHex(int[] words) {
		String hex = "";
		String hexDigits = "0123456789abcdef";
		for (int i = 0; i < words.length * 4; i++) {
			// Word i>>2 supplies byte 3 - i%4, emitted high nibble first, so each word yields
			// eight digits.
			hex += "" + hexDigits.charAt(words[i >> 2]
					>> (3 - i % 4) * 8 + 4 & 15)
					+ hexDigits.charAt(words[i >> 2]
							>> (3 - i % 4) * 8 & 15);
		}
		return hex;
	}
}
