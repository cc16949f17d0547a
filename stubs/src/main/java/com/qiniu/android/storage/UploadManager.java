/* Stand-in for Qiniu's upload SDK (whose default setup calls fixed public addresses): form upload to system property qiniu.upload.url. */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UploadManager {
	private static final String DEFAULT_URL = "http://www.server.example:30005/upload";
	private static final int CHUNK = 16 * 1024;

	/** 在后台线程上传 data（表单：token、key、file），结果在主线程交给 handler */
	public void put(final byte[] data, final String key, final String token,
			final UpCompletionHandler handler, final UploadOptions options) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResponseInfo info;
				JSONObject json = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty(
							"qiniu.upload.url", DEFAULT_URL)).openConnection();
					String boundary = "----qiniu" + System.nanoTime();
					String mime = options != null && options.mimeType != null
							? options.mimeType : "application/octet-stream";
					// Every upload is one multipart form POST whatever its size, whereas the SDK
					// switches to block-wise resumable upload above its size threshold.
					byte[] head = ("--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"token\"\r\n\r\n" + token + "\r\n"
							+ "--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"key\"\r\n\r\n" + key + "\r\n"
							+ "--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + key + "\"\r\n"
							+ "Content-Type: " + mime + "\r\n\r\n").getBytes("UTF-8");
					byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream out = conn.getOutputStream();
					out.write(head);
					for (int off = 0; off < data.length; off += CHUNK) {
						int len = Math.min(CHUNK, data.length - off);
						out.write(data, off, len);
						if (options != null && options.progressHandler != null)
							options.progressHandler.progress(key, (off + len) / (double) data.length);
					}
					out.write(tail);
					out.close();

					int code = conn.getResponseCode();
					InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (in != null) {
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) > 0;)
							body.write(buf, 0, n);
						in.close();
					}
					String text = body.toString("UTF-8").trim();
					if (text.startsWith("{"))
						json = new JSONObject(text);
					String error = null;
					if (code != 200)
						error = json != null && json.has("error") ? json.optString("error")
								: conn.getResponseMessage();
					info = new ResponseInfo(code, error);
				} catch (Exception e) {
					info = new ResponseInfo(-1, e.getMessage() != null ? e.getMessage() : e.toString());
				}
				final ResponseInfo result = info;
				final JSONObject response = json;
				// 与 SDK 一样，在主线程回调
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handler.complete(key, result, response);
					}
				});
			}
		}).start();
	}
}
