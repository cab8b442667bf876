/*
 * Limits how many StepThreads run at once. step blocks its caller while a helper thread waits for
 * a free slot, then starts the step and counts it, unless stop clears running first. start must
 * come before step, or step returns without adding anything. numberRunning drops only through
 * stepFinished, and stillRunning reads both counters.
 */
package com.lanveria.testng.performance.load;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a concurrent thread pool manager. It keeps track of running threads
 * and spawns threads that are waiting for threads to become available.
 */
public class LoadPoolManager {

    private final Logger LOG = LoggerFactory.getLogger(this.getClass());
    /**
     * The default leaves the pool effectively unlimited.
     */
    protected int threads = Integer.MAX_VALUE;
    protected ArrayList<StepThread> steps;
    protected volatile int numberRunning = 0;
    protected volatile int waitingToBeAdded = 0;
    protected volatile boolean running = false;
    protected Thread self;

    public LoadPoolManager() {
        init();
    }

    public LoadPoolManager(int threads) {
        this.threads = threads;
        init();
    }

    /**
     * Replaces the list, so steps added earlier are no longer in getPool.
     */
    public LoadPoolManager init() {
        steps = new ArrayList<StepThread>();
        return this;
    }

    public LoadPoolManager threads(int threads) {
        this.threads = threads;
        return this;
    }

    public LoadPoolManager step(final StepThread step) {
        final boolean[] added = {false};
        final LoadPoolManager self = this;
        // Counted as pending so stillRunning stays true until the step is started or dropped.
        waitingToBeAdded++;
        Thread add = new Thread() {

            @Override
            public void run() {
                // Polls every 50 ms until a slot frees or the pool is stopped.
                while (numberRunning >= threads && running) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        LOG.debug("problem waiting for available thread in the pool. " + e.getMessage());
                    }
                }
                // After a stop the step is dropped, never started or added to the pool.
                if (running) {
                    step.manager(self);
                    steps.add(step);
                    step.start();
                    synchronized (self) {
                        numberRunning++;
                    }
                    added[0] = true;
                }
            }
        };
        add.start();
        // The caller waits here, so calls to step add steps one at a time.
        while (!added[0] && running) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                LOG.debug("problem sleeping while waiting to add and start the step. " + e.getMessage());
            }
        }
        waitingToBeAdded--;

        return this;
    }

    public synchronized LoadPoolManager stepFinished() {
        numberRunning--;
        return this;
    }

    public LoadPoolManager start() {
        running = true;
        return this;
    }

    public LoadPoolManager stop() {
        running = false;
        return this;
    }

    public ArrayList<StepThread> getPool() {
        return steps;
    }

    public boolean stillRunning() {
        return numberRunning > 0 | waitingToBeAdded > 0;
    }
}
