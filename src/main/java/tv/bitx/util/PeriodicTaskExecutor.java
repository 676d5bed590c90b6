package tv.bitx.util;

import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * A class that allows to execute a list of tasks in a periodic fashion,
 * starting at specifying the interval in millis between two consecutive
 * executions.
 * </p>
 * <p>
 * Upon calling {@link #start()}, the list of tasks will be executed serially
 * in the order in which they entered and at regular intervals equivalent to the
 * interval specified upon instancing of this class.
 * </p>
 * 
 */
public class PeriodicTaskExecutor
{
	/**
	 * Executor used to receive the tasks scheduled.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	/**
	 * The interval between tasks (in millis).
	 */
	private long intervalMillis;

	/**
	 * Does this task has started?
	 */
	private boolean started;

	/**
	 * Is this executor stopped?
	 */
	private boolean stopped;

	/**
	 * List of tasks to execute.
	 */
	private List<Runnable> tasks = new CopyOnWriteArrayList<Runnable>();

	/**
	 * Handler that runs the Runnables on the looper of the thread that created
	 * this executor.
	 */
	private Handler handler = new TaskDispatchHandler(tasks);

	/**
	 * Handler that runs all tasks each time it receives a message.
	 * 
	 */
	private static class TaskDispatchHandler extends Handler
	{
		private List<Runnable> tasks;

		public TaskDispatchHandler(List<Runnable> tasks)
		{
			this.tasks = tasks;
		}

		@Override
		public void handleMessage(Message msg)
		{
			for (Runnable task : tasks)
			{
				task.run();
			}
		}
	}

	/**
	 * Creates a periodic task executor that will execute each of the scheduled
	 * task at the specified interval in a serial way.
	 * 
	 * @param intervalMillis the interval in milliseconds between two consecutive
	 *            task executions.
	 */
	public PeriodicTaskExecutor(long intervalMillis)
	{
		this.intervalMillis = intervalMillis;
	}

	/**
	 * Starts this periodic executor, will schedule all the tasks to be executed
	 * periodically.
	 */
	public void start()
	{
		if (!started && !stopped)
		{
			executor.scheduleAtFixedRate(new Runnable()
			{
				@Override
				public void run()
				{
					handler.sendEmptyMessage(0);
				}
			}, 0, intervalMillis, TimeUnit.MILLISECONDS);
			started = true;
		}
	}

	/**
	 * Shutdown the executor and stops doing its job.
	 */
	public void shutdown()
	{
		executor.shutdown();
		stopped = true;
	}

	/**
	 * Adds the specified task to be executed.
	 */
	public void addTask(Runnable task)
	{
		tasks.add(task);
	}

	/**
	 * Removes the specified task from being executed.
	 */
	public void removeTask(Runnable task)
	{
		tasks.remove(task);
	}
}
