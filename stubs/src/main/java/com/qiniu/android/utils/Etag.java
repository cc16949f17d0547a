/* Stand-in for Qiniu's upload SDK (whose default setup calls fixed public addresses): Qiniu's published etag of some bytes. */
package com.qiniu.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class Etag {
	private static final int BLOCK_SIZE = 4 * 1024 * 1024;

	/** 4MB 以内：0x16 + SHA-1；更大：0x96 + 各 4MB 块 SHA-1 连接后的 SHA-1；URL 安全 base64 */
	public static String data(byte[] data) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] ret = new byte[21];
			if (data.length <= BLOCK_SIZE) {
				ret[0] = 0x16;
				System.arraycopy(sha1.digest(data), 0, ret, 1, 20);
			} else {
				MessageDigest all = MessageDigest.getInstance("SHA-1");
				for (int off = 0; off < data.length; off += BLOCK_SIZE) {
					sha1.update(data, off, Math.min(BLOCK_SIZE, data.length - off));
					all.update(sha1.digest());
				}
				ret[0] = (byte) 0x96;
				System.arraycopy(all.digest(), 0, ret, 1, 20);
			}
			return Base64.getUrlEncoder().encodeToString(ret);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
