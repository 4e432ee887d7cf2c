/*
 * Provides a shared thread pool whose worker threads are renamed after the task they run, so
 * running tasks can be found or interrupted by name. ThreadPool records a task's name when it is
 * submitted through executeNamed. It names the worker in beforeExecute and restores the generic
 * name in afterExecute. cleanUp interrupts every registered thread and, when asked, shuts the pool
 * down. The poolTerminated flag then makes the next getInstance build a new manager and pool.
 */
package com.zenlerio.jio.jiocore.support;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager {
  private static final FileLogger logger = FileLogger.getInstance();

  private static final int cpuCount = Runtime.getRuntime().availableProcessors();

  private static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;

  private static ThreadManager instance;
  /**
   * Static so the rejection handler and cleanUp can mark the current pool as finished; getInstance
   * checks it.
   */
  private static boolean poolTerminated;

  private final ThreadGroup threadGroup;
  private final ThreadPool pool;

  private ThreadManager() {
    threadGroup = new ThreadGroup("transfers");
    pool = createPool();
    poolTerminated = pool.isTerminated() || pool.isTerminating();
  }

  /**
   * Builds a new manager on first use, and again whenever poolTerminated is set.
   */
  public static ThreadManager getInstance() {
    if (instance == null || poolTerminated) {
      instance = new ThreadManager();
    }

    return instance;
  }

  /**
   * The SynchronousQueue holds no tasks, so each task starts on an idle or new thread up to 25
   * threads per CPU, or is rejected. Example: on 4 CPUs there are 4 core threads and up to 100 in
   * total, so a 101st simultaneous task goes to the handler. Threads beyond the core count exit
   * after 500 ms idle.
   */
  private ThreadPool createPool() {
    ThreadPool pt = new ThreadPool(cpuCount, 25 * cpuCount,
        500,
         timeUnit, new SynchronousQueue<Runnable>(),
        new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(threadGroup, r);
        // Priority 4 is one below Thread.NORM_PRIORITY.
        t.setPriority(4);
        return t;
      }
    });
    pt.setRejectedExecutionHandler(new RejectedExecutionHandler() {
      @Override
      public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        logger.error("ThreadManager", "rejectedExecution: runnable=" + r
            + ", task status: " + executor.getCompletedTaskCount() + " / " + executor.getTaskCount()
            + ", thread status: " + executor.getActiveCount() + " / " + executor.getMaximumPoolSize());
        logger.error("ThreadManager", "rejectedExecution: rejected runnable " + pool.getTaskName(r));
        logger.error("ThreadManager", "rejectedExecution: is pool terminating? " + executor.isTerminating());
        logger.error("ThreadManager", "rejectedExecution: is pool terminated? " + executor.isTerminated());

        // Records whether the rejection came from a shut-down pool, so the next getInstance
        // replaces it.
        poolTerminated = pool.isTerminated() || pool.isTerminating();
        logThreads();
      }
    });

    return pt;
  }

  public static void logThreads() {
    // The extra slot covers a thread started between activeCount and enumerate. Enumerate lists
    // the current thread's group and its subgroups, and slots it leaves empty stay null and are
    // skipped.
    Thread[] threads = new Thread[Thread.activeCount() + 1];
    Thread.enumerate(threads);
    int count = 0;
    for (Thread t : threads) {
      if (t != null) {
        logger.debug("ThreadManager", "logThreads: thread " + count++ + " : name " + t.getName() + " : id " + t.getId() + " : priority " + t.getPriority() + " : state " + t.getState());
      }
    }
  }

  public ThreadPool getPool() {
    return pool;
  }

  public void execute(Runnable r, String taskName) {
    pool.executeNamed(r, taskName);
  }

  /**
   * Runs on its own thread so the caller does not wait for the interrupts or the shutdown. With
   * shutdown false, the pool keeps accepting tasks.
   */
  public void cleanUp(final boolean shutdown) {
    logger.debug("ThreadManager", "cleanUp:");
    new Thread(new Runnable() {
      @Override
      public void run() {
        logger.debug("ThreadManager", "cleanUp: interruptAll");
        pool.interruptAll();
        if (shutdown) {
          logger.error("ThreadManager", "cleanUp: shutdown non-blocking pool");
          List<Runnable> awaitingExecution = pool.shutdownNow();
          logger.error("ThreadManager", "cleanUp: awaitingExecution " + awaitingExecution);

          poolTerminated = pool.isTerminated() || pool.isTerminating();
        }
        ThreadManager.logThreads();
        logger.debug("ThreadManager", "cleanUp: done?");
      }
    }).start();
    logger.debug("ThreadManager", "cleanUp: started");
  }

  public Thread findThread(String name) {
    return pool.getThreadByName(name);
  }


  public class ThreadPool extends ThreadPoolExecutor {
    /**
     * taskNames maps a submitted runnable to its name, and threadsByName maps that name to the
     * worker running it.
     */
    private final HashMap<Runnable, String> taskNames;
    private final HashMap<String, Thread> threadsByName;

    ThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
        TimeUnit unit, BlockingQueue<Runnable> blockingQueue, ThreadFactory threadFactory) {
      super(corePoolSize, maximumPoolSize, keepAliveTime, unit, blockingQueue, threadFactory);

      taskNames = new HashMap     ();
      threadsByName = new HashMap          ();
    }

    /**
     * A runnable submitted without a name gets the current System.nanoTime() value as text.
     */
    private String nameTask(Runnable r) {
      String name;
      synchronized (taskNames) {
        if (taskNames.containsKey(r)) {
          name = taskNames.get(r);
        } else {
          name = String.valueOf(System.nanoTime());
          taskNames.put(r, name);
        }
      }
      return name;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
      super.afterExecute(r, t);

      // The nested lock order is taskNames, then threadsByName. Any new code that takes both locks
      // should follow the same order to avoid deadlock.
      synchronized (taskNames) {
        if (taskNames.containsKey(r)) {
          final String taskName = taskNames.remove(r);
          synchronized (threadsByName) {
            if (threadsByName.containsKey(taskName)) {
              Thread thread = threadsByName.remove(taskName);
              if (thread != null) {
                thread.setName("pool-thread");
              }
            }
          }
        }
      }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
      String name = nameTask(r);
      // The worker is renamed to the task name so findThread can locate it. A repeated name
      // replaces the earlier thread in threadsByName.
      t.setName(name);
      synchronized (threadsByName) {
        threadsByName.put(name, t);
      }
      super.beforeExecute(t, r);
    }

    /**
     * Interrupts live threads registered for running tasks, then clears both maps and purges
     * cancelled tasks from the work queue. When those interrupted tasks end, afterExecute finds no
     * entry, so their thread names are not reset.
     */
    void interruptAll() {
      synchronized (threadsByName) {
        Collection<Thread> threadsToInterrupt = threadsByName.values();
        if (!threadsToInterrupt.isEmpty()) {
          try {
            Thread[] threads = threadsToInterrupt.toArray(new Thread[0]);
            for (Thread t : threads) {
              if (t.isAlive()) {
                t.interrupt();
              }
            }
          } catch (Exception e) {
            logger.error("ThreadManager", "interruptAll: " + e.toString());
          } finally {
            threadsByName.clear();
          }
        }
      }
      synchronized (taskNames) {
        taskNames.clear();
      }
      // pool is the enclosing manager's field, the same executor as this one.
      pool.purge();
    }

    /**
     * The name is stored before super.execute because a worker may run beforeExecute at once and
     * read it.
     */
    private void executeNamed(Runnable r, String name) {
      synchronized (taskNames) {
        taskNames.put(r, name);
      }
      super.execute(r);
    }

    String getTaskName(Runnable r) {
      synchronized (taskNames) {
        return taskNames.get(r);
      }
    }

    /**
     * Returns null when no running task has that name.
     */
    Thread getThreadByName(String name) {
      synchronized (threadsByName) {
        return threadsByName.get(name);
      }
    }
  }
}
