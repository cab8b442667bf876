/*
 * Checks that the two exclusion calls keep only the lap timed between the from and to marks, so
 * printTimes prints one line, for kept.
 */
package com.lanveria.metrics;

import static org.testng.Assert.assertEquals;

import com.lanveria.Printed;

import org.testng.annotations.Test;

public class ToteTimerTest {

    @Test
    public void onlyLapsTimedInsideTheWindowArePrinted() throws Exception {
        ToteTimer timer = new ToteTimer();
        timer.lapStart("early");
        timer.lapStop("early");
        long from = System.nanoTime();
        timer.lap("kept");
        timer.lapStart("kept");
        timer.lapStop("kept");
        // A name that was never started finds no lap, so nothing is added.
        timer.lapStop("never started");
        long to = System.nanoTime();
        // already stopped: its time must stay inside the window
        timer.lapStop("kept");
        timer.lapStart("late");
        timer.lapStop("late");

        // early started before from and late ended after to, so only kept survives both filters.
        timer.excludeLapsBefore(from);
        timer.excludeLapsAfter(to);

        String printed = Printed.by(timer::printTimes);
        assertEquals(printed.lines().count(), 1);
        assertEquals(printed.substring(0, 6), "kept: ");
    }
}
