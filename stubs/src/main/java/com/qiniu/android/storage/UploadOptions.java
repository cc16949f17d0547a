/* Stand-in for Qiniu's upload SDK (whose default setup calls fixed public addresses): options of one upload. */
package com.qiniu.android.storage;

import java.util.Map;

public class UploadOptions {
	final String mimeType;
	final UpProgressHandler progressHandler;

	/** params、checkCrc、cancellationSignal 此处不用 */
	public UploadOptions(Map<String, String> params, String mimeType,
			boolean checkCrc, UpProgressHandler progressHandler,
			Object cancellationSignal) {
		// Drops params, checkCrc and cancellationSignal, which Qiniu keeps.
		this.mimeType = mimeType;
		this.progressHandler = progressHandler;
	}
}
