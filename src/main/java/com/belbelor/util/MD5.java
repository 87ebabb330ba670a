/*
 * Hashes the string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters. Null input, or a missing algorithm or encoding, returns null.
 */
package com.belbelor.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要, 以 32 位小写十六进制文本返回 (用作缓存文件名).
 */
public class MD5 {

	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String getMD5(String source) {
		if (source == null)
			return null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(source.getBytes("UTF-8"));
			char[] str = new char[bytes.length * 2];
			int k = 0;
			for (byte b : bytes) {
				// High nibble first. The & 0xf removes sign extension: byte 0xA7 (-89) becomes the
				// int 0xFFFFFFA7, >>> 4 then & 0xf gives 0xA, and the low nibble gives 7,
				// producing "a7".
				str[k++] = HEX_DIGITS[(b >>> 4) & 0xf];
				str[k++] = HEX_DIGITS[b & 0xf];
			}
			return new String(str);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
