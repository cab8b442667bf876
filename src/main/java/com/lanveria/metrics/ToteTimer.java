package com.lanveria.metrics;

import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Times a whole run and its named laps, in System.nanoTime() scale. Safe to share between
 * threads.
 */
public class ToteTimer {

    private volatile long start;
    private volatile long stop;
    /**
     * Each lap is {start, stop}; null while not yet set.
     */
    private final Map<String, Long[]> laps = new LinkedHashMap<String, Long[]>();

    public void start() {
        start = System.nanoTime();
    }

    public void stop() {
        stop = System.nanoTime();
    }

    public long getStart() {
        return start;
    }

    public long getStop() {
        return stop;
    }

    /**
     * Registers a lap, so the laps are listed in the order registered.
     */
    public synchronized void lap(String name) {
        laps.putIfAbsent(name, new Long[2]);
    }

    public synchronized void lapStart(String name) {
        laps.put(name, new Long[] {System.nanoTime(), null});
    }

    /**
     * Changes nothing for a lap that was never started or is already stopped.
     */
    public synchronized void lapStop(String name) {
        Long[] lap = laps.get(name);
        if (lap != null && lap[0] != null && lap[1] == null) {
            lap[1] = System.nanoTime();
        }
    }

    /**
     * Leaves out of the figures the laps that started before the given time.
     */
    public synchronized void excludeLapsBefore(long time) {
        laps.values().removeIf(lap -> lap[0] != null && lap[0] < time);
    }

    /**
     * Leaves out of the figures the laps that ended after the given time.
     */
    public synchronized void excludeLapsAfter(long time) {
        laps.values().removeIf(lap -> lap[1] != null && lap[1] > time);
    }

    /**
     * Prints each timed lap with its time in ms.
     */
    public synchronized void printTimes() {
        for (Map.Entry<String, Long[]> lap : laps.entrySet()) {
            if (lap.getValue()[1] != null) {
                System.out.println(lap.getKey() + ": " + millis(lap.getValue()) + " ms");
            }
        }
    }

    /**
     * Prints how many laps were timed, their least, mean and greatest time, and the laps per
     * second between start and stop.
     */
    public synchronized void printRateStats() {
        DoubleSummaryStatistics times = laps.values().stream().filter(lap -> lap[1] != null)
                .mapToDouble(this::millis).summaryStatistics();
        System.out.println("laps timed: " + times.getCount() + ", least: " + times.getMin() + " ms, mean: "
                + times.getAverage() + " ms, greatest: " + times.getMax() + " ms, laps per second: "
                + times.getCount() / ((stop - start) / 1e9));
    }

    private double millis(Long[] lap) {
        return (lap[1] - lap[0]) / 1e6;
    }
}
