/*
 * Base for background tasks: run() lowers the current thread to background priority, then calls
 * the subclass's runImpl() to do the work.
 */
package cn.dorneza.daydayup.service;

import android.os.Process;

public abstract class MyThreadRunnable implements Runnable {
	@Override
	public final void run() {
		// 以后台优先级运行此线程
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		runImpl();
	}

	/**
	 * 子类用于执行具体逻辑的方法。
	 */
	public abstract void runImpl();

	/**
	 * 判断处于当前线程是不是中断状态
	 */
	protected boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}
}
