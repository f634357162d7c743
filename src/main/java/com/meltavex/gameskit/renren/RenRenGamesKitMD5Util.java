package com.meltavex.gameskit.renren;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具
 *
 */
public class RenRenGamesKitMD5Util {

	/**
	 * Index is a nibble value 0 to 15; each byte becomes two digits, high nibble first.
	 */
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * The MD5 of the text's UTF-8 bytes as 32 upper-case hex digits, for example
	 * 7339291D0AA5028B7B8804EC2D9A8F64; null if MD5 is not available.
	 */
	public static String getMD5(String text) {
		try {
			// A null text throws NullPointerException; only a missing MD5 gives null.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask drops the sign bits that the shift keeps: byte -1 (0xFF) >> 4 is -1, &
				// 0xf makes it 15, so the byte prints as "FF".
				hex.append(HEX_DIGITS[(b >> 4) & 0xf]).append(HEX_DIGITS[b & 0xf]);
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			RenRenGamesKitLogUtils.e(e);
			return null;
		}
	}
}
