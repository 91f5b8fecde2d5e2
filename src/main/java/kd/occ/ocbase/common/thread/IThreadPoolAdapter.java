package kd.occ.ocbase.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * 线程池适配接口
 */
public interface IThreadPoolAdapter {

	/**
	 * 提交任务
	 *
	 * @param task     任务
	 * @param taskName 任务名称
	 */
	<T> Future<T> submit(Callable<T> task, String taskName);
}
