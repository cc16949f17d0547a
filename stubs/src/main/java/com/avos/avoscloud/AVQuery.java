/* Stand-in for the LeanCloud SDK, the cloud service run in-process: only the cache policies are used. */
package com.avos.avoscloud;

public class AVQuery {
	public enum CachePolicy {
		NETWORK_ELSE_CACHE
	}
}
