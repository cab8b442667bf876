/*
 * Runs sample engine classes through an in-process TestNG suite and checks that providers named by
 * annotations, by code or by system properties become one test instance per data row. run builds a
 * one-class suite with the testcase parameter, resets and copies the shared SampleEngine.seen
 * list, and sorts it by testName.
 */
package com.lanveria.testng;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;

import com.lanveria.Tote;
import com.lanveria.testng.annotations.ToteProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.testng.TestNG;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

public class TestEngineTest {

    /**
     * A nested provider, found by its name.
     */
    @ToteProvider(name = "servers")
    public static class Servers extends LoginConstants {
    }

    /**
     * Expected names for the three users rows under testcase Login: alice and bob come from their
     * scenario values, and the third row, which has none, from its place.
     */
    private static final List<String> ALL_ROWS = List.of("Login : alice", "Login : bob", "Login : run #3");

    /**
     * alwaysRun keeps this cleanup from being skipped, so properties set by one test do not reach
     * another.
     */
    @AfterMethod(alwaysRun = true)
    public void clearRunParameters() {
        for (String key : new String[] {"dataProvider", "constantProvider", "runScenario", "runNumber"}) {
            System.clearProperty(key);
        }
    }

    /**
     * Runs the engine class through TestNG with the testcase parameter "Login" and returns the
     * instances that ran, by name.
     */
    private List<SampleEngine> run(Class<? extends SampleEngine> engine) {
        return run(engine, "Login");
    }

    private List<SampleEngine> run(Class<? extends SampleEngine> engine, String testcase) {
        // seen is static, so rows from an earlier suite run are dropped first.
        SampleEngine.seen.clear();
        XmlSuite suite = new XmlSuite();
        suite.setName("engine");
        XmlTest test = new XmlTest(suite);
        test.setName(engine.getSimpleName());
        test.setParameters(Map.of("testcase", testcase));
        test.setXmlClasses(List.of(new XmlClass(engine)));
        // false turns off TestNG's default listeners, so no report files are written.
        TestNG testng = new TestNG(false);
        testng.setXmlSuites(List.of(suite));
        testng.run();
        assertFalse(testng.hasFailure());
        List<SampleEngine> seen = new ArrayList<SampleEngine>(SampleEngine.seen);
        // Sorting by testName makes the result independent of the order in which TestNG ran the
        // instances.
        seen.sort(Comparator.comparing(engineRun -> engineRun.testName));
        return seen;
    }

    private static List<String> names(List<SampleEngine> engines) {
        return engines.stream().map(engine -> engine.testName).collect(Collectors.toList());
    }

    @Test
    public void annotatedProvidersGiveOneNamedInstancePerRowWithTheConstantsFirst() {
        List<SampleEngine> engines = run(AnnotatedSample.class);

        assertEquals(names(engines), ALL_ROWS);
        // Constant values come before the row's own, each in insertion order, and the scenario key
        // stays in the data.
        assertEquals(engines.get(0).getData().keys(), List.of("host", "scenario", "age", "admin", "roles"));
        // The third users row has no scenario, only age.
        assertEquals(engines.get(2).getData().keys(), List.of("host", "age"));
        // getTestName gives a longer form than the testName field that names() reads.
        assertEquals(engines.get(0).getTestName(), "AnnotatedSample : run : alice(1)");
    }

    @Test
    public void valuesAreReadAndChangedInsideATest() {
        SampleEngine alice = run(AnnotatedSample.class).get(0);

        assertEquals(alice.s("host"), "localhost");
        // The stored int 30 is read through each numeric getter.
        assertEquals(alice.i("age"), 30);
        assertEquals(alice.l("age"), 30L);
        assertEquals(alice.d("age"), 30.0);
        assertEquals(alice.f("age"), 30f);
        assertEquals(alice.b("admin"), true);
        assertEquals(alice.list("roles"), List.of("admin"));
        assertEquals(alice.v("age", Integer.class), Integer.valueOf(30));
        // o returns the default for a missing key.
        assertEquals(alice.o("missing", "none"), "none");
        assertEquals(alice.getParameter("scenario"), "alice");

        alice.put("age", 31);
        assertEquals(alice.i("age"), 31);
        // reloadData replaces every value, so the constant host is gone rather than merged.
        alice.reloadData(new Tote().add("age", 5));
        assertNull(alice.s("host"));
        assertEquals(alice.i("age"), 5);
    }

    @Test
    public void providersDefinedInCodeFillTheRows() {
        List<SampleEngine> engines = run(CodedSample.class);

        assertEquals(names(engines), ALL_ROWS);
        assertEquals(engines.get(2).getData().keys(), List.of("host", "age"));
    }

    @Test
    public void systemPropertiesNameTheProviders() {
        // Names are comma-separated, a space after the comma is allowed, and servers resolves to
        // the nested ToteProvider above, whose single row becomes run #4.
        System.setProperty("dataProvider", "users, servers");
        System.setProperty("constantProvider", LoginConstants.class.getName());
        List<SampleEngine> engines = run(SampleEngine.class);

        assertEquals(names(engines), List.of("Login : alice", "Login : bob", "Login : run #3", "Login : run #4"));
        assertEquals(engines.get(2).getData().keys(), List.of("host", "age"));
    }

    @Test
    public void runScenarioAndRunNumberSelectTheRows() {
        System.setProperty("dataProvider", "users");
        // A runScenario entry may be a scenario name or a run number.
        System.setProperty("runScenario", "bob,2");
        assertEquals(names(run(SampleEngine.class)), List.of("Login : bob", "Login : run #2"));

        System.clearProperty("runScenario");
        System.setProperty("runNumber", "1");
        // runNumber 1 selects bob, the second run, so the numbering starts at 0.
        assertEquals(names(run(SampleEngine.class)), List.of("Login : bob"));

        // scenario names win over run numbers, and when none matches every row runs
        System.setProperty("runScenario", "nobody");
        assertEquals(names(run(SampleEngine.class)), ALL_ROWS);
    }

    @Test
    public void aTestCaseNamedLikeAnXmlFileStillRunsEveryRow() {
        System.setProperty("dataProvider", "users");
        assertEquals(run(SampleEngine.class, "login.xml").size(), 3);
    }
}
