/*
 * Builds thread pools behind IThreadPoolAdapter, whose submit runs each task after setting the
 * RequestContext captured on the submitting thread.
 */
package kd.occ.ocbase.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * 线程池工厂：按应用和池名创建线程池
 */
public class ThreadPoolAdapterFactory {

	/**
	 * 创建线程池
	 *
	 * @param appId    应用
	 * @param poolName 线程池名称
	 * @param coreSize 核心线程数
	 * @param maxSize  最大线程数
	 * @param daemon   是否守护线程
	 */
	public static IThreadPoolAdapter create(String appId, String poolName, int coreSize, int maxSize, boolean daemon) {
		// Counter shared by this pool's thread factory, so threads are named appId-poolName-1,
		// appId-poolName-2, and so on.
		AtomicInteger seq = new AtomicInteger();
		// A maxSize below 1 is raised to 1. ThreadPoolExecutor still throws
		// IllegalArgumentException if coreSize is negative or above that maximum. Threads beyond
		// coreSize end after 60 idle seconds.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(coreSize, Math.max(1, maxSize), 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), r -> {
					Thread thread = new Thread(r, appId + "-" + poolName + "-" + seq.incrementAndGet());
					thread.setDaemon(daemon);
					return thread;
				});
		return new IThreadPoolAdapter() {
			@Override
			public <T> Future<T> submit(Callable<T> task, String taskName) {
				// 任务在提交者的请求上下文中执行
				RequestContext ctx = RequestContext.get();
				return executor.submit(() -> {
					RequestContext.set(ctx);
					return task.call();
				});
			}
		};
	}
}
