package com.elnotra.recordings;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a pool of up to MAX_THREADS threads. Submitted tasks are pushed onto a stack
 * which the workers pop, so the most recently submitted tasks run first.
 */
public class BoundedTaskRunner {
    private final int MAX_THREADS = 8;

    private Deque<Runnable> pending = new ArrayDeque<>(); // queued tasks to run
    private Object lock = new Object(); // guards access to the pending tasks
    ThreadPoolExecutor executor;

    BoundedTaskRunner() {
        // A fixed pool of eight threads with an unbounded queue.
        executor = new ThreadPoolExecutor(MAX_THREADS,
                MAX_THREADS, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Queues a new Runnable.
     * @param task the task to run
     */
    public void enqueue(Runnable task) {
        synchronized (lock) {
            // push adds to the head, so pop takes the newest task first.
            this.pending.push(task);
        }

        // Each enqueue submits at most one worker runnable. That runnable runs one task and then
        // chains to the next.
        runNext();
    }

    /**
     * Invokes the next task on the deque, if it exists.
     */
    private void runNext() {
        boolean hasPending;
        synchronized (lock) {
            hasPending = !pending.isEmpty();
        }
        // getActiveCount is approximate. Extra runners just queue in the executor, and a runner
        // that finds the deque empty does nothing.
        if (hasPending && executor.getActiveCount() < MAX_THREADS) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Runnable task = null;

                        // get next task to run but allow other workers to concurrently access it
                        synchronized (lock) {
                            if (!pending.isEmpty()) {
                                task = pending.pop();
                            }
                        }
                        if (task != null) {
                            // Runs outside the lock, so other workers can pop tasks meanwhile.
                            task.run();
                        }
                    } finally {
                        // runs next item - since we run this in a finally block, one bad exception
                        // isn't enough to stop the whole chain
                        runNext();
                    }
                }
            });
        }
    }
}
