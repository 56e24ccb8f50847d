package com.meltatra.im.util;

import java.util.LinkedList;

/**
 * A pool of daemon threads that run queued Runnables. It starts with the
 * minimum number of threads and adds one (up to the maximum) whenever work is
 * queued while no thread is idle. After stop() queued work is dropped and no
 * further work runs.
 */
public class Worker
{
    private LinkedList queue = new LinkedList();
    private int max;
    private int threads;
    private int idle;
    private boolean stopped;

    public Worker(int threads)
    {
        this(threads, threads);
    }

    public Worker(int min, int max)
    {
        // max is at least 1 and at least min, so Worker(0, 0) still starts one thread for its
        // first work.
        this.max = Math.max(1, Math.max(min, max));
        // startThread changes the counters, so it runs under the same lock here as in addRunnable.
        synchronized (this) {
            for (int i = 0; i < min; i++) startThread();
        }
    }

    public void addRunnable(Runnable r)
    {
        addRunnable(r, false);
    }

    /**
     * Queues r; urgent work goes to the head of the queue.
     */
    public synchronized void addRunnable(Runnable r, boolean urgent)
    {
        if (stopped) return;
        if (urgent) queue.addFirst(r); else queue.addLast(r);
        // Grows only while queued work outnumbers idle threads. Threads end only on stop, so the
        // pool never shrinks.
        if (idle < queue.size() && threads < max) startThread();
        // One notify wakes one idle thread for the one new item.
        notify();
    }

    /** Drops the queued work and lets the threads end. */
    public synchronized void stop()
    {
        stopped = true;
        queue.clear();
        // Wakes every waiting thread so that each one sees stopped and ends.
        notifyAll();
    }

    private void startThread()
    {
        threads++;
        Thread t = new Thread(new Runnable() {
            public void run() {
                work();
            }
        }, "Worker-" + threads);
        t.setDaemon(true);
        t.start();
    }

    private void work()
    {
        while (true) {
            Runnable r;
            synchronized (this) {
                // The loop re-checks after waking, since another thread may already have taken the
                // item.
                while (queue.isEmpty() && !stopped) {
                    idle++;
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // keep waiting
                    }
                    idle--;
                }
                // Once stopped, a thread ends even if it was not idle.
                if (stopped) {
                    threads--;
                    return;
                }
                r = (Runnable)queue.removeFirst();
            }
            // Runs outside the lock so others can queue and take work meanwhile; a throwing task
            // does not end the thread.
            try {
                r.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
