/*
 * Prepares files for upload and answers simple file questions. FileZipByte reads the whole file,
 * checks its header and image bounds, and re-encodes recognised pictures as smaller JPEGs. Other
 * bytes are left untouched. readBytes, isPicture and startsWith serve only FileZipByte.
 */
package cn.dorneza.daydayup.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 上传图片的最长边
	 */
	private static final int MAX_SIDE = 1280;

	/**
	 * 读取要上传的文件：图片压缩为 JPEG（质量80，最长边不超过1280），其他文件（语音）原样返回。
	 * sizes 不为 null 时加入字节数；读取失败返回 null
	 */
	public static byte[] FileZipByte(File file, ArrayList<Long> sizes) {
		byte[] data;
		try {
			data = readBytes(file);
		} catch (IOException e) {
			LogUtil.e("FileZipByte: " + e);
			return null;
		}
		// A bounds-only decode fills outWidth and outHeight without allocating a bitmap; for data
		// that isn't an image they are not positive, so the picture branch is skipped.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (isPicture(data) && opts.outWidth > 0 && opts.outHeight > 0) {
			// 先按2的倍数缩小解码，再精确缩放
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			// Doubles the sample size while half of the longest side at the current sample size is
			// still at least 1280. Example: a 5000 px long side gives 5000/2 = 2500, so the size
			// becomes 2; then 5000/4 = 1250 stops the loop, and the image decodes at about 2500
			// px.
			while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= MAX_SIDE) {
				opts.inSampleSize *= 2;
			}
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			// If the full decode fails, the original bytes are returned unchanged.
			if (bmp != null) {
				int longest = Math.max(bmp.getWidth(), bmp.getHeight());
				if (longest > MAX_SIDE) {
					// Scales exactly to 1280 on the longest side. For example, 2500x1875 gives a
					// scale of 0.512 and a result of 1280x960.
					float scale = MAX_SIDE / (float) longest;
					Bitmap scaled = Bitmap.createScaledBitmap(bmp,
							Math.round(bmp.getWidth() * scale),
							Math.round(bmp.getHeight() * scale), true);
					// createScaledBitmap may return the same bitmap, so the old one is recycled
					// only when a new one was made.
					if (scaled != bmp) {
						bmp.recycle();
					}
					bmp = scaled;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Recognised pictures are always re-encoded, even when already small, so PNG, GIF
				// and the rest come out as JPEG.
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
				bmp.recycle();
				data = out.toByteArray();
			}
		}
		if (sizes != null) {
			sizes.add((long) data.length);
		}
		return data;
	}

	/**
	 * 按文件头判断是否图片（JPEG、PNG、GIF、BMP、WebP）
	 */
	private static boolean isPicture(byte[] d) {
		return startsWith(d, 0, (byte) 0xFF, (byte) 0xD8, (byte) 0xFF)
				|| startsWith(d, 0, (byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G')
				|| startsWith(d, 0, (byte) 'G', (byte) 'I', (byte) 'F', (byte) '8')
				|| startsWith(d, 0, (byte) 'B', (byte) 'M')
				|| (startsWith(d, 0, (byte) 'R', (byte) 'I', (byte) 'F', (byte) 'F')
						&& startsWith(d, 8, (byte) 'W', (byte) 'E', (byte) 'B', (byte) 'P'));
	}

	private static boolean startsWith(byte[] d, int at, byte... head) {
		// Input that is too short can't match, and this check also keeps every index inside the
		// array.
		if (d.length < at + head.length) {
			return false;
		}
		for (int i = 0; i < head.length; i++) {
			if (d[at + i] != head[i]) {
				return false;
			}
		}
		return true;
	}

	private static byte[] readBytes(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when reading fails; the IOException still reaches
			// FileZipByte.
			in.close();
		}
	}

	/**
	 * 扩展名（带点），没有时返回 ""
	 */
	public static String getExtension(String name) {
		// The last dot wins: "voice.amr" gives ".amr" and "a.tar.gz" gives ".gz".
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i);
	}

	public static boolean isExists(String path) {
		// A null or empty path counts as not existing.
		return !StringUtil.isEmpty(path) && new File(path).exists();
	}
}
