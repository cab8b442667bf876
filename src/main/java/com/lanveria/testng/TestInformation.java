package com.lanveria.testng;

import com.lanveria.Tote;

import org.testng.ITestContext;

/**
 * This class is used hold the information that was used to run the 
 * test case the test relates to.  It also holds information used
 * during the test execution that are specific to a particular test, 
 * such as the number of tabs needed.  
 * 
 */
public class TestInformation {
	/**
	 * "_Not Set_" is compared case-insensitively in getTestCase and makes it fall back to the
	 * method name.
	 */
	String testCase;	// test case
	String testScenario = ""; // scenario
	String application = "not set"; // application
	int tabCount; // number of tabs for system messages
	Tote cleanUp; // values put in here for clean-up purposes
	int runNumber = 0; // run number
	int maxNumberOfRuns = 0; // max number of runs
	ITestContext testContext;
	String method = "";
	
	public TestInformation() {
		testCase = "_Not Set_";
	}

	public TestInformation( TestInformation testInformation) {
		init(testInformation);
	}

	/**
	 * Copies every field except method and cleanUp, so a copy starts with an empty method and null
	 * cleanUp.
	 */
	public void init( TestInformation testInformation) {
		setApplication(testInformation.getApplication());
		setMaxNumberOfRuns(testInformation.getMaxNumberOfRuns());
		setRunNumber(testInformation.getRunNumber());
		setTabCount(testInformation.getTabCount());
		setTestCase(testInformation.testCase);
		setTestScenario(testInformation.getTestScenario());
		setTestContext(testInformation.getTestContext());
	}

	public void setTestContext( ITestContext testContext) {
		this.testContext = testContext;
	}

	public ITestContext getTestContext() {
		return testContext;
	}

	public void setMaxNumberOfRuns(int maxNumberOfRuns) {
		this.maxNumberOfRuns = maxNumberOfRuns;
	}

	public void setRunNumber(int runNumber) {
		this.runNumber = runNumber;
	}

	public void setTestScenario(String testScenario) {
		this.testScenario = testScenario;
	}

	public int getMaxNumberOfRuns() {
		return maxNumberOfRuns;
	}

	public int getRunNumber() {
		return runNumber;
	}

	public String getTestScenario() {
		return testScenario;
	}
	
	public void setMethod( String method) {
		this.method=method;
	}
	
	public String getMethod() {
		return method;
	}

	/** 
	 * combines the reporting name of this test case.
	 */
	public String getTestName() {
		// Case "Login", method "run", scenario "happy" and run 2 give "Login : run : happy(2)".
		// Without a scenario they give "Login : run : run #2".
		String result = getTestCase();
		if (!method.equals("")) {
			result += " : " + method;
		}
		
		if (!testScenario.equals("")) {
			result += " : " + testScenario + "(" + runNumber + ")";
		} else {
			result += " : run #" + runNumber;
		}
		return result;
	}

	public void setTestCase( String testCase) {
		this.testCase = testCase;
	}
	
	/**
	 * Returns the test case name to use for this test.
	 */
	public String getTestCase() {
		return (testCase.equalsIgnoreCase("_Not Set_")) ? getMethod() : testCase;
	}
	
	public void setApplication( String application) {
		this.application = application;
	}
	
	public String getApplication() {
		return application;
	}

	/**
	 * increase the tab count
	 */
	public void addTab() {
		tabCount++;
	}
	
	/**
	 * decrease the tab count
	 */
	public void subtractTab() {
		// Has no lower bound, so the count can go negative.
		tabCount--;
	}

	public int getTabCount() {
		return tabCount;
	}
	
	/**
	 * set the tab count to a specific number
	 * @param tabCount
	 */
	public void setTabCount( int tabCount) {
		this.tabCount=tabCount;
	}
}
