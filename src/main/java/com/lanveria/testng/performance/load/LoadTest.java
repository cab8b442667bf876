package com.lanveria.testng.performance.load;

import com.lanveria.Tote;
import com.lanveria.data.ToteDataProvider;
import com.lanveria.metrics.ToteTimer;
import com.lanveria.report.ToteReporter;
import com.lanveria.testng.TestInformation;
import com.lanveria.testng.log.ToteLogHelper;

import java.util.ArrayList;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class should be called from a test method. The idea is to simply create a new
 * LoadTest and pass in one step at a time the steps to run along with duration,
 * concurrent steps to execute etc.
 *
 * Sample use:
 *
 * <pre>
 * <code>
 * protected ToteReporter reporter = null;
 * 
 * {@literal @}ToteData(dataProvider= "MyDataProvider")
 * public void doTest(){
 * 	ToteReporter reporter = new ToteReporter().outputFolder("/report/folder");
 * 	
 * 	
 *	//- Performance -- creates a simple load test  -//
 *	new LoadTest()
 *		.testInformation(testInformation) // optional, used to name the scenario in failure messages
 *		.description("this test does this thing -- and it is creative")
 *		.numberOfRuns(5) // can set either the number of runs or the duration
 *		.duration(300)
 *		.doBeforeMethod() // do all before methods marked with ToteBefore
 *		.intervalBetweenStarts(1000)
 *		.recyclePeriod(unique) // checks the total group of data and will only use unique data before repeating
 *		.concurrentSteps(30) // run 30 concurrent calls
 *		.addStep("package.to.run.class.ClassWithStepsToRun","method_to_run_from_class")
 *		.addStep("package.to.run.class.ClassWithStepsToRun","second_method_to_run_from_class")
 *		.setRunData(dataProvider) // adds the run data to each step
 *		.setConstantData(constantProvider) // adds any constant data to each step
 *		.setReport(reporter) // set a configured reporter
 *		.start(); // start the loadtest
 *	</code>
 * </pre>
 *
 * To use the reporter you will need to setup your own performance trends
 * report.
 */
public class LoadTest {

    /**
     * Before method should be done
     */
    public static final int DO_BEFORE = 1;
    /**
     * After method should be done
     */
    public static final int DO_AFTER = 2;
    /**
     * Recomputed at the end of every start call.
     */
    int failCount = 0;
    private final Logger LOG = LoggerFactory.getLogger(this.getClass());
    LoadPoolManager payload; // Thread manager for all steps
    ToteTimer timer = null; // used to collect timers
    /**
     * One barrier per period, made anew by init on each start call.
     */
    final ArrayList<CyclicBarrier> gates = new ArrayList<CyclicBarrier>();
    TestInformation testInformation = null;
    // configuration used by the payload
    /**
     * the time between starts in milliseconds. (1000 = 1 second) this value is
     * calculated from either the duration or the number of times to run
     */
    long interval = 0;
    /**
     * duration length the test should be maintained in seconds. (one minute =
     * 60)
     */
    float duration = 1;
    /**
     * number of concurrent runs to be executed in the same period.
     */
    int stepsAtATime = 1;
    /**
     * maximum active threads at a time.
     */
    int maximumAtATime = Integer.MAX_VALUE;
    /**
     * the number of periods the steps should be run in (derived from either
     * the duration and the interval or the number of times to run.)
     */
    int periods = 0;
    /**
     * the number of times the step should be repeated over the entire duration.
     * If this value is set it will allow the calculation of the interval
     * provided the ~duration~ is known.
     */
    int numberOfRuns = 0;
    /**
     * the number of runs that are unique before reusing data. If it is below
     * zero the size of the run data is used.
     */
    int uniqueRuns = -1;
    String theFlow = "";
    String theMethod = "";
    Tote initialData = null;
    String description = "";
    /**
     * data used in the various flows
     */
    Tote flow; // core data used to run the load test
    Tote runData; // data individual to each run
    Tote constantData; // data that is constant to each test
    boolean checkBeforeMethod = false;
    boolean checkAfterMethod = false;
    Thread timeChecker;
    /**
     * Set by the clock watcher thread once the duration has passed, or by start once the run
     * ends, which stops the watcher.
     */
    volatile boolean timesUp = false;
    /*
     * Used to generate the report so long timings can be recorded.
     */
    ToteReporter reporter;

    public LoadTest() {
        flow = new Tote();
        payload = new LoadPoolManager();
    }

    /**
     * set the test information, used to name the scenario in failure messages.
     *
     * @param testInformation
     * @return
     */
    public LoadTest testInformation(TestInformation testInformation) {
        this.testInformation = testInformation;
        return this;
    }

    public LoadTest description(String description) {
        this.description = description;
        return this;
    }

    /**
     * run the before methods prior to the test
     *
     * @return
     */
    public LoadTest doBeforeMethod() {
        this.checkBeforeMethod = true;
        return this;
    }
    /**
     * do not run the before methods prior to the test
     *
     * @return
     */
    public LoadTest doNotDoBeforeMethod() {
        this.checkBeforeMethod = false;
        return this;
    }

    /**
     * run the after methods after the test
     *
     * @return
     */
    public LoadTest doAfterMethod() {
        this.checkAfterMethod = true;
        return this;
    }

    /**
     * do not run the after methods after the test
     * @return 
     */
    public LoadTest doNotDoAfterMethod() {
        this.checkAfterMethod = false;
        return this;
    }

    /**
     * Specify the number of unique data values to use before recycling data
     *
     * @param uniqueRuns
     * @return
     */
    public LoadTest recyclePeriod(int uniqueRuns) {
        this.uniqueRuns = uniqueRuns;
        return this;
    }

    /**
     * Number of maximum steps to run at one time
     *
     * @param maximumAtATime
     * @return
     */
    public LoadTest maximumAtOneTime(int maximumAtATime) {
        this.maximumAtATime = maximumAtATime;
        return this;
    }

    /**
     * interval between starts in milliseconds 1 second == 1000 milliseconds
     *
     * @param interval
     * @return
     */
    public LoadTest intervalBetweenStarts(long interval) {
        this.interval = interval;
        return this;
    }

    /**
     * the number of times the step is run in its entirety. This value is used
     * to calculate the interval between starts when the interval is not
     * specifically set by the user
     *
     * @param runs
     * @return
     */
    public LoadTest numberOfRuns(int runs) {
        this.numberOfRuns = runs;
        return this;
    }

    public LoadTest numberOfPeriods(int periods) {
        this.periods = periods;
        return this;
    }

    /**
     * The duration the test should run. This number is used to calculate the
     * interval between starts when the interval is not specifically set by the
     * user.
     *
     * @param duration
     * @return
     */
    public LoadTest duration(float duration) {
        this.duration = duration;
        return this;
    }

    public LoadTest concurrentSteps(int stepsAtATime) {
        this.stepsAtATime = stepsAtATime;
        return this;
    }

    /**
     * Adds the flow information to the load test to run. So most likely this
     * would be the class name and method to run. This can be called multiple
     * times to add multiple steps.
     *
     * @param theClass - full package path to class
     * @param theMethod - name of the method to run
     * @return
     * @throws LoadTestException
     */
    public LoadTest addStep(String theClass, String theMethod) throws LoadTestException {
        // With no flags, neither the before nor the after methods are marked for the step.
        return addStep(theClass, theMethod, 0);
    }

    /**
     * Add a step to the test. The flags mark whether the before and after
     * methods should be run for the step, for example:
     * .addStep("some.test.class", "myTestMethod", LoadTest.DO_BEFORE)
     * .addStep("some.test.class", "myTestMethod", LoadTest.DO_AFTER)
     * .addStep("some.test.class", "myTestMethod", LoadTest.DO_BEFORE | LoadTest.DO_AFTER)
     * .addStep("some.test.class", "myTestMethod")
     *
     *
     * @param theClass - full package path to class
     * @param theMethod - name of the method to run
     * @param checkBeforeAndAfter - should the before or after methods be run
     * @return
     * @throws LoadTestException
     */
    public LoadTest addStep(String theClass, String theMethod, int checkBeforeAndAfter) throws LoadTestException {
        if (theClass == null || theClass.isEmpty()) {
            throw new LoadTestException("The class must be set.");
        }
        if (theMethod == null || theMethod.isEmpty()) {
            throw new LoadTestException("The method must be set.");
        }
        if (flow == null) {
            this.flow = new Tote();
        }
        // Flags are stored as the string "true" or as an empty string.
        String doBefore = checkFlag(checkBeforeAndAfter, DO_BEFORE);
        String doAfter = checkFlag(checkBeforeAndAfter, DO_AFTER);

        String[] step = {theClass, theMethod,doBefore,doAfter};
        // Each step is stored as {class, method, doBefore, doAfter} in the order added.
        flow.add("step *#", step);

        return this;
    }

    /**
     * check if the set flag is matched by the given check flag
     *
     * @param check
     * @param flag
     * @return
     */
    private String checkFlag(int check, int flag) {
        String result = "";

        // Matches only when every bit of flag is set in check. For example, check 3 with DO_AFTER
        // (2) gives 2 and "true", while check 1 gives 0 and "".
        int mask = check & flag;

        if (mask == flag) {
            result = "true";
        }

        return result;
    }

    /**
     * test data to be used during the execution of the test
     *
     * @param provider
     * @return
     * @throws LoadTestException
     */
    public LoadTest setRunData(ToteDataProvider provider) throws LoadTestException {
        if (provider == null) {
            throw new LoadTestException("The given provider was null.");
        }
        // The provider is read once, here, not per run.
        runData = provider.loadData();
        return this;
    }

    /**
     * sets a copy of the given data as the run data
     *
     * @param data
     * @return
     */
    public LoadTest setRunData(Tote data) {
        // Stores a new Tote filled by copyObjects instead of the given instance. The data must not
        // be null.
        runData = copyData(data);
        return this;
    }

    /**
     * constant data that is being used for each run. This is generally a user
     * login but it could also just be other constant related information
     *
     * @param provider
     * @return
     * @throws LoadTestException
     */
    public LoadTest setConstantData(ToteDataProvider provider) throws LoadTestException {
        if (provider == null) {
            throw new LoadTestException("The given provider was null.");
        }
        constantData = provider.loadData();
        return this;
    }

    public LoadTest setConstantData(Tote data) {
        constantData = copyData(data);
        return this;
    }

    /**
     * initialize the Load Test for each execution.
     */
    private void init() {
        // set steps to min if set below 1
        if (stepsAtATime < 1) {
            stepsAtATime = 1;
        }

        // Without an explicit interval it is derived from the duration. For example, duration 300
        // with 5 runs gives 5 periods and an interval of 300000 / 5 = 60000 ms.
        if (interval == 0) {
            if (periods == 0) {
                if (numberOfRuns == 0) {
                    numberOfRuns = 1;
                }
                periods = numberOfRuns;
            }
            interval = (long) ((duration * 1000) / periods);
            // Periods are recomputed to cover the duration with the truncated interval. For
            // example, duration 10 with 3 periods gives an interval of 3333 ms and ceil(10000 /
            // 3333) = 4 periods.
            periods = (int) Math.ceil((duration * 1000) / interval);
        } else {
            // With an explicit interval, numberOfRuns overrides periods. Otherwise periods stays
            // as set, and 0 means no gates and no runs.
            if (numberOfRuns > 0) {
                periods = numberOfRuns;
            }
        }
        LOG.debug("duration: " + duration);
        LOG.debug("interval: " + interval);
        LOG.debug("number of periods: " + periods);

        gates.clear();
        timesUp = false;
        for (int i = 0; i < periods; i++) {
            // The parties are one per concurrent step plus the thread running start, which awaits
            // the same barrier before the next period.
            gates.add(new CyclicBarrier(stepsAtATime + 1));
        }
        LOG.debug("added gates.");
        timer = new ToteTimer();
    }

    /**
     * adds the test flow to run. This is called for each concurrent run.
     *
     * @param flow the test flow to run
     * @param data the data for the run
     */
    private void addPayload(Tote flow, Tote data, String stepDescription, CyclicBarrier gate) {

        // A null data set becomes an empty Tote so the gate can still be attached.
        if (data == null) {
            data = new Tote();
        }
        LOG.debug("setting the gate.");
        data.add("gate", gate);
        LOG.debug("adding the payload.");
        // build the thread and add it to the pool
        StepThread step = new StepThread(flow, data, timer, stepDescription)
                .doBefore(checkBeforeMethod)
                .doAfter(checkAfterMethod);

        // May block until the pool has a free slot or is stopped.
        payload.step(step);
    }

    /**
     * get the current runtime of the load test in seconds
     *
     * @return
     */
    public long getCurrentDuration() {

        // Nanoseconds are divided by 1e9 and truncated to whole seconds, so 2.7 s gives 2. This
        // relies on timer start being in System.nanoTime scale.
        long d = System.nanoTime() - timer.getStart();
        d = d / 1000 / 1000000;


        return d;
    }

    /**
     * start the thread that is watching the clock to make sure the load test
     * ends on time.
     */
    public void startWatchingTheClock() {


        this.timeChecker = new Thread() {
            @Override
            public void run() {
                // A duration of 0 means no limit: the loop then runs until start ends the run.
                // Since whole seconds are compared with a float, duration 1.5 ends at 2 s.
                while (!timesUp && (getCurrentDuration() < duration || duration == 0)) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LOG.debug("the clock watcher had a problem sleeping. " + e.getMessage());
                    }
                }
                timesUp = true;
                if (payload != null) {
                    // Stopping the pool makes pending step calls return without starting their
                    // steps.
                    payload.stop();
                }

            }
        };

        timeChecker.start();
    }

    /**
     * start the load test.
     *
     * @throws LoadTestException
     */
    public void start() throws LoadTestException {
        LOG.debug("starting up.");
        // Interval, periods and gates are derived here from the settings current at start, so
        // later setter calls have no effect on this run.
        init();
        LOG.debug("initialized");
        String failed = "";
        timer.start();
        // check the unique runs.
        if (uniqueRuns < 0) {

            // if there is no run data set unique runs to zero...
            if (runData != null) {
                // A negative recycle period means cycling through every run data entry.
                uniqueRuns = runData.size();
            } else {
                uniqueRuns = 0;
            }
        }
        LOG.debug("setup complete, starting up the runs.");

        // The clock starts before any step is queued, so queuing time counts toward the duration.
        startWatchingTheClock();
        payload.threads(maximumAtATime).start();
        try {
            int totalLaps = 0;

            // loop up the duration of the test
            int gateNumber = 0;
            for (CyclicBarrier gate : gates) {
                // Time is checked only between periods, and a period already begun queues all its
                // steps.
                if (timesUp) {
                    break;
                }
                LOG.debug("starting gate: " + gateNumber++);
                // loop over the payloads in the current period
                int lap = 0;
                for (int i = 0; i < stepsAtATime; i++) {

                    // Build the data set to use for testing
                    Tote data = null;
                    if (uniqueRuns > 0 && runData != null) {
                        // Run entries are read as run_0 to run_{n-1} in a cycle over all periods.
                        // For example, uniqueRuns 3 gives run_0, run_1, run_2, run_0 for laps 0 to
                        // 3.
                        Tote run = (Tote) runData.get("run_" + (totalLaps % uniqueRuns));
                        if (run != null) {
                            data = copyData(run);
                        }
                    }
                    // if data is still null this must be a single data run so default to the first data set in the first run.
                    // could happen when data is passed down by hand. Specific to run.
                    if (data == null && runData != null && runData.size() > 0) {
                        // Falls back to the first entry when the run_ key is missing or uniqueRuns
                        // is 0.
                        data = copyData((Tote) runData.get(runData.keys().get(0)));
                    }
                    if (constantData != null && constantData.size() > 0) {
                        if (data == null) {
                            data = new Tote();
                        }
                        // Only the first constant entry is merged, and it is merged into a copy so
                        // runData itself is not changed.
                        data.addAll((Tote) constantData.get(constantData.keys().get(0)));
                    }
                    // gateNumber was already incremented, so the first period labels its steps
                    // description + "1-0", "1-1" and so on.
                    addPayload(flow, data, description + gateNumber + "-" + (lap++), gate);
                    totalLaps++;
                }

                // only wait at the gate if not done.
                if (!timesUp) {
                    LOG.debug("gate not open yet.");
                    // Blocks until every step of this period has also reached the barrier.
                    gate.await();
                    LOG.debug("\n-------Starting next block-------");
                } else {
                    // The gate of a period cut by the duration never opens, so breaking it lets
                    // the steps started in it end, as failed.
                    gate.reset();
                }
                // if there is time to sleep do so
                try {
                    if (interval > 0) {
                        // The sleep comes after the gate opens, so period starts are at least
                        // interval ms apart.
                        Thread.sleep(interval);
                    }
                } catch (Exception ex) {
                    failed = "Error waiting for period: " + ex + "\n";
                }
            }
        } catch (Exception e) {
            failed = "Error starting concurrent steps: " + e + "\n";
        }

        boolean stillRunning = true;
        // Waits for all started and pending steps to finish, or until time runs out.
        while (payload.stillRunning() && !timesUp) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LOG.debug("problem sleeping while waiting for tests to finish.");
            }
        }
        timesUp = true;
        timer.stop();

        // pad the load to prevent leading and following edge impacts.
        long loadPadding = periods;
        loadPadding = loadPadding < 1 ? 0 : loadPadding;
        // Trims the edges when there are more than 2 periods: 1 interval for 3 or 4, 2 for 5 or 6,
        // and 3 above 6. The *1000000 turns ms into ns. For example, 10 periods at 5000 ms trims
        // 1.5e10 ns from each end.
        loadPadding = interval * ((loadPadding) > 6 ? 3 : ((loadPadding) > 4 ? 2 : ((loadPadding) > 2 ? 1 : 0))) * 1000000;

        LOG.debug("load padding: " + loadPadding);
        if (loadPadding > 0) {
            for (StepThread aPayload : payload.getPool()) {
                // no nulls
                ToteTimer tempTimer = (ToteTimer) aPayload.getData().get("stopWatch");
                if (tempTimer != null) {
                    tempTimer.excludeLapsBefore(timer.getStart() + loadPadding);
                    tempTimer.excludeLapsAfter(timer.getStop() - loadPadding);
                }
            }
        }
        String loadInfo = "Load Information:";
        loadInfo += "\n\tRequests per period: " + stepsAtATime;
        loadInfo += "\n\tPeriod in ms: " + interval;


        timer.printTimes();
        timer.printRateStats();
        LOG.debug(loadInfo);

        ArrayList<String> uniqueErrors = new ArrayList<String>();
        failCount = 0;
        // With -Dverbose=true every failure message is kept. Otherwise messages similar to one
        // already kept are left out of the log, while failCount still counts every failure.
        String verbose = System.getProperty("verbose","false");
        for (StepThread aPayload : payload.getPool()) {
            if (aPayload.didFail()) {
                LOG.debug("the step did fail: " + aPayload.getFailed());
                String message = aPayload.getFailed();

                // need to ignore repetitive failure messages.
                if (verbose.equals("true") || !ToteLogHelper.similarFail(uniqueErrors, message)) {
                    uniqueErrors.add(message);
                    failed += message + "\n";
                }
                failCount++;
            }
        }
        String scenario = "";
        if(this.testInformation!=null){
        scenario = this.testInformation.getTestName();
        }

        if (!failed.isEmpty()) {
            // Failures are only logged and start does not throw for them, so callers should check
            // failCount.
            LOG.error("\nFailed: "+scenario+": " + failCount + " out of " + payload.getPool().size() + ":\nSimilar failed/error messages have been removed:\n" + failed);
        }
    }

    /**
     * Returns the number of sessions created to run the test
     *
     * @return - the number of sessions created to run the test
     */
    public int numberOfSessions() {
        // Counts only steps that were actually started and added to the pool.
        return payload != null ? payload.getPool().size() : 0;
    }

    public Tote copyData(Tote original) {
        Tote copy = new Tote();
        original.copyObjects(copy);
        return copy;
    }

    /**
     * Gets the current "payload" for reporting.
     *
     * @return
     */
    public ArrayList<StepThread> getPayload() {
        return payload.getPool();
    }

    /**
     * Generates the report and stores it.
     *
     * @param payload
     * @param reportTemplateFile
     */
    public void generateReport(ArrayList<StepThread> payload, String reportTemplateFile) {
        // set the default and values we know are bad or should not be used.
        if (reportTemplateFile == null || reportTemplateFile.equals("") || reportTemplateFile.equalsIgnoreCase("null") || reportTemplateFile.equalsIgnoreCase("_null")) {
            LOG.debug("report template not specified, no report generated.");
        } else {
            Tote temp = new Tote();
            for (StepThread theStep : payload) {
                Tote data = theStep.getData();

                for (String key : data.keys()) {
                    temp.add(key + "_*#", data.get(key));
                }
            }
            temp.add("Scenario", temp.get("Scenario_0", System.nanoTime()));

            // Without setReport the merged data is built but no report is produced.
            if (reporter != null) {
                reporter.generateReport(temp, reportTemplateFile, true);
            }
        }

    }

    /**
     * sets the report utility used to create the performance report.
     *
     * @param reporter
     * @return
     */
    public LoadTest setReport(ToteReporter reporter) {
        this.reporter = reporter;
        return this;
    }

    /**
     * get the current report utility for the performance test.
     * @return 
     */
    public ToteReporter getReporter() {
        return this.reporter;
    }

    /**
     * Get the current number of failures halted on steps.
     * @return 
     */
    public int failCount() {
        return failCount;
    }
}
