/*
 * Drives LoadTest with LoadSteps and checks session counts, recorded calls, failure causes, the
 * duration cut-off, the clock-watcher thread and appended reports. runs() gives each user one run
 * Tote, keyed run_0, run_1 and so on, and each test has a ten-second timeout so that a hung load
 * run fails.
 */
package com.lanveria.testng.performance.load;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.lanveria.Printed;
import com.lanveria.Tote;
import com.lanveria.report.ToteReporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.testng.annotations.Test;

public class LoadTestTest {

    private static final String STEPS = LoadSteps.class.getName();

    private static Tote runs(String... users) {
        Tote runs = new Tote();
        for (String user : users) {
            runs.add("run_*#", new Tote().add("user", user));
        }
        return runs;
    }

    @Test(timeOut = 10000)
    public void stepsRunInConcurrentPeriodsWithRunAndConstantData() throws Exception {
        LoadSteps.calls.clear();
        // With DO_BEFORE on login, the expected calls include one before entry per login, so the
        // step's BeforeMethod prepare also runs.
        LoadTest load = new LoadTest().duration(2).numberOfRuns(2).concurrentSteps(3)
                .addStep(STEPS, "login", LoadTest.DO_BEFORE)
                .addStep(STEPS, "check")
                .setRunData(runs("alice", "bob", "carol"))
                .setConstantData(new Tote().add("run_0", new Tote().add("host", "localhost")));

        String printed = Printed.by(load::start);

        // two periods of three sessions, each running both steps over the users in turn
        assertEquals(load.numberOfSessions(), 6);
        assertEquals(load.failCount(), 0);
        // Each user contributes a before, a login and a check call, and the list is doubled for
        // the second period, giving 18 entries in all.
        List<String> expected = new ArrayList<String>();
        for (String user : List.of("alice", "bob", "carol")) {
            expected.addAll(List.of("before " + user, "login " + user + "@localhost", "check t-" + user));
        }
        expected.addAll(List.copyOf(expected));
        // Both lists are sorted because concurrent sessions interleave their calls.
        Collections.sort(expected);
        List<String> calls = new ArrayList<String>(LoadSteps.calls);
        Collections.sort(calls);
        assertEquals(calls, expected);
        // a lap per session and one per step
        assertTrue(printed.contains("laps timed: 18,"), printed);
    }

    @Test(timeOut = 10000)
    public void failingStepsAreCountedWithTheirCause() throws Exception {
        // Each of the two sessions runs reject for its user and fails once.
        LoadTest load = new LoadTest().concurrentSteps(2).addStep(STEPS, "reject").setRunData(runs("alice", "bob"));
        load.start();

        assertEquals(load.failCount(), 2);
        // getFailed holds the thrown message, and sorting removes any dependence on which session
        // finished first.
        assertEquals(load.getPayload().stream().map(StepThread::getFailed).sorted().collect(Collectors.toList()),
                List.of("no such user alice", "no such user bob"));
    }

    @Test(timeOut = 10000)
    public void theDurationEndsTheRunBeforeAllPeriods() throws Exception {
        LoadTest load = new LoadTest().duration(1).intervalBetweenStarts(400).numberOfRuns(10).addStep(STEPS, "check");
        load.start();

        // Fewer than ten sessions means the one-second duration stopped new periods.
        assertTrue(load.numberOfSessions() < 10, "sessions: " + load.numberOfSessions());
    }

    @Test(timeOut = 10000)
    public void sessionsOfAPeriodCutByTheDurationEndAsFailed() throws Exception {
        LoadTest load = new LoadTest().duration(1).concurrentSteps(40).addStep(STEPS, "check");
        load.start();

        // queuing 40 sessions outlasts the second, so the gate of the period never opens
        assertTrue(load.numberOfSessions() < 40, "sessions: " + load.numberOfSessions());
        // Each session left behind by the cut gets up to a second to finish and must then be
        // marked failed.
        for (StepThread step : load.getPayload()) {
            step.t.join(1000);
            assertTrue(step.didFail(), "a session that never ran its steps");
        }
    }

    @Test(timeOut = 10000)
    public void withoutATimeLimitTheClockWatcherEndsWithTheRun() throws Exception {
        // duration(0) sets no time limit, so the run ends only after its two periods.
        LoadTest load = new LoadTest().duration(0).intervalBetweenStarts(100).numberOfRuns(2).addStep(STEPS, "check");
        load.start();

        assertEquals(load.numberOfSessions(), 2);
        // The time checker must stop on its own once the run ends; join waits at most one second.
        load.timeChecker.join(1000);
        assertFalse(load.timeChecker.isAlive());
    }

    @Test(timeOut = 10000)
    public void reportsAreAppendedToTheScenariosFile() throws Exception {
        Path folder = Files.createTempDirectory("report");
        // user_0 and token_0 are filled from the single session's data, and token_0 holds the
        // value that the login step put.
        Path template = Files.writeString(folder.resolve("trend.csv"), "${Scenario},${user_0},${token_0}\n");
        LoadTest load = new LoadTest().addStep(STEPS, "login")
                .setRunData(new Tote().add("run_0", new Tote().add("Scenario", "nightly").add("user", "alice")))
                .setReport(new ToteReporter().outputFolder(folder.resolve("out").toString()));
        load.start();

        // Both calls write to nightly.csv, named from the Scenario value plus the template's .csv
        // extension, and the second call adds its line after the first instead of replacing it.
        load.generateReport(load.getPayload(), template.toString());
        load.generateReport(load.getPayload(), template.toString());

        assertEquals(Files.readString(folder.resolve("out").resolve("nightly.csv")),
                "nightly,alice,t-alice\nnightly,alice,t-alice\n");
    }
}
