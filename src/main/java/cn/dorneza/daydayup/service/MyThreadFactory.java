/*
 * Creates non-daemon threads named upload-1, upload-2 and so on. The atomic counter keeps the
 * names unique even when threads are made concurrently.
 */
package cn.dorneza.daydayup.service;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 上传线程池的线程工厂：线程名 upload-N
 */
public class MyThreadFactory implements ThreadFactory {

	private final AtomicInteger mCount = new AtomicInteger(1);

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, "upload-" + mCount.getAndIncrement());
		t.setDaemon(false);
		return t;
	}
}
