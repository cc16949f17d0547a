/* Stand-in for Qiniu's upload SDK (whose default setup calls fixed public addresses): upload progress, a fraction 0..1. */
package com.qiniu.android.storage;

public interface UpProgressHandler {
	void progress(String key, double percent);
}
