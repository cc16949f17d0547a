/* Stand-in for the LeanCloud SDK, the cloud service run in-process: a result callback, delivered on the main looper. */
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMConversationCallback {
	public abstract void done(AVIMException e);
}
