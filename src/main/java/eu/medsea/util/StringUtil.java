/*
 * Small string helpers for lowercase hex encoding of bytes, a substring test and a bracketed
 * listing of a string array.
 */
package eu.medsea.util;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Vector;

public class StringUtil {

	/**
	 * Masking with 0xff makes each byte non-negative, then it splits into high and low nibbles, so
	 * -1 gives "ff" and 10 gives "0a"; null gives "".
	 */
	public static String getHexString(byte[] buf) throws UnsupportedEncodingException {

		if (buf == null)
			return "";

		byte[] result = new byte[2 * buf.length];
		int index = 0;

		for (int i = 0; i < buf.length; i++) {
			int b = buf[i] & 0xff;
			result[index++] = HEX_CHAR_TABLE[b >>> 4];
			result[index++] = HEX_CHAR_TABLE[b & 0xf];
		}

		return new String(result, "ASCII");
	}

	static final byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1', (byte) '2',
			(byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
			(byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c',
			(byte) 'd', (byte) 'e', (byte) 'f' };
	
	public static boolean contains(String str, String substr) {
		return (str.indexOf(substr) != -1);
	}

	/**
	 * Uses Vector's toString, so {"a","b"} gives "[a, b]".
	 */
	public static String toStringArrayToString(String[] tm) {
		Collection v = new Vector();
		for (int i = 0; i < tm.length; i++) {
			v.add(tm[i]);
		}
		return v.toString();
	}

}
