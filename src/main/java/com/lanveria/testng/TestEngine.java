package com.lanveria.testng;

import com.lanveria.Tote;
import com.lanveria.annotations.AnnotationParser;
import com.lanveria.data.CheckParametersForDataSource;

import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITest;
import org.testng.ITestContext;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Factory;
import org.testng.xml.XmlTest;

/** 
 * This is the base test class used by Total Test Engine.
 */

public abstract class TestEngine implements ITest, TestEngineInterface {
	protected final Logger LOG = LoggerFactory.getLogger(getClass());
	public Tote data = null;
	public TestInformation testInformation = null;
	public Tote dataProviders = null;
	public Tote constantProviders = null;
	/**
	 * Static, so one counter is shared by every engine instance. initDataProviders resets it to 0
	 * and each init adds 1, so factory-made instances are numbered 1, 2, 3 in order of
	 * construction.
	 */
	public static int testnumber = 0;
	protected String scenario = "";
	protected String runNumber = "";
	public String testName = "Test";
	protected XmlTest xt = null;
	protected String check = "string";
	
	
	/**
	 * TestNG uses this constructor for the instance that runs provideData. The scenario and run
	 * number filter the rows in TestEngineFactory.scenario and are empty, so every row runs, when
	 * the keys are absent.
	 */
	public TestEngine() {
		check="cheese";
		data = new Tote();
		testInformation = new TestInformation();
		setScenario(""+ data.get("runScenario", ""));
		setRunNumber(""+ data.get("runNumber", ""));

	}

	@Override
	public void setScenario( String scenario) {
		this.scenario = scenario;
	}

	@Override
	public void  setRunNumber( String runNumber) {
		this.runNumber = runNumber;
	}

	@Override
	public String getScenario() {
		return this.scenario;
	}

	@Override
	public String getRunNumber() {
		return this.runNumber;
	}

	/**
	 * TestNG calls provideData and then builds one instance per returned row. Each row must be
	 * {Tote, TestInformation} to match this signature.
	 */
	@Factory(dataProvider = "dataProvider")
	public TestEngine(Tote data, TestInformation testInformation) {
		init(data, testInformation);
	}

	public void init(Tote data, TestInformation testInformation) {
		// The counter goes up before anything else, so this instance's run number is the new
		// value.
		setTestnumber(getTestnumber()+1);
		setData(data);
		setTestInformation(testInformation);
		String testScenario="";
		String testCase=this.getClass().getSimpleName();

		if (data !=null) {
			// "Scenario" wins over "scenario". A value that is not a String throws
			// ClassCastException here.
			testScenario=(String) data.get("Scenario",data.get("scenario"));
			testScenario = testScenario==null?"":testScenario;

			// The test case name from testInformation replaces the class name only when data is
			// present.
			testCase=testInformation.getTestCase();
			testInformation.setTestScenario(testScenario);
		}
		if (testInformation!=null) {
			testInformation.setRunNumber(getTestnumber());
		}
		
		if (!testScenario.equals("")) {
			testScenario=" : "+testScenario;
		}
		
		// Case "Login" with scenario "happy" gives "Login : happy". With no scenario on run 3 it
		// gives "Login : run #3".
		testName = testCase+(testScenario.equals("")?" : run #"+this.getTestnumber():testScenario);
		
	}

	/**
	 * Defaults are added first, and only if empty. The given keys are then added to the existing
	 * providers.
	 */
	public void defineDataProviders( Tote dataProviders, Tote constantProviders) {
		if (dataProviders!=null) {
			checkParametersForDataProviders();
			
			List<String> keys=dataProviders.keys();
			for (String key:keys) {
				getDataProviders().add(key, dataProviders.get(key));
			}
		}
		if (constantProviders!=null) {
			checkParametersForDataProviders();
			
			List<String> keys= constantProviders.keys();
			for (String key:keys) {
				getConstantProviders().add(key, constantProviders.get(key));
			}		
		}
	}
	
	/**
	 * The order matters. Reset the counter, add the defaults, let the subclass add its own, then
	 * scan annotations.
	 */
	public void initDataProviders() {
		System.out.println("setting default data providers");
		setTestnumber(0);
		checkParametersForDataProviders();
		defineDataProviders();
		checkAnnotations();
	}
	
	/**
	 * Adds a default only to a provider set that is still empty, so providers already defined are
	 * never joined by the default.
	 */
	public void checkParametersForDataProviders() {
		if (getDataProviders().size()==0) {
			getDataProviders().add("parameter", new CheckParametersForDataSource());
		}
		if (getConstantProviders().size()==0) {
			getConstantProviders().add("parameter", new CheckParametersForDataSource().addOption("type", "Constant"));
		}
	}
	
	public int getTestnumber() { return testnumber;}
	

		  
	public void setTestnumber( int testnumber) {TestEngine.testnumber=testnumber;}

	/**
	 * Creates a TestInformation when this instance was built without one.
	 */
	@BeforeMethod(alwaysRun = true)
	public void logTestCaseBegin( Method method) {
		if (getTestInformation()==null) {
			setTestInformation(new TestInformation());
			getTestInformation().setTestCase(this.getClass().getSimpleName());	
		}
		getTestInformation().setTestCase(this.getClass().getSimpleName());	
		getTestInformation().setMethod(method.getName());
		LOG.info("Beginning test case " + getTestInformation().getTestName());
	}
	
	/**
	 * This method provides the TestNG calls the data associated with this test.
	 * 
	 */
	@DataProvider(name = "dataProvider")
	public Object[][] provideData( ITestContext context) throws Exception {
		
		System.out.println("check: " + check);
		this.xt=context.getCurrentXmlTest();
		initDataProviders();
		
		System.out.println("providers defined v2 - "+dataProviders.size());
		testName = "test";
		TestEngineFactory testEngineFactory = new TestEngineFactory(this);
	    // ""+null gives the text "null", so a missing "testcase" parameter falls back to the class
	    // name.
	    String testcase = "null";
	    System.out.println("context : "+context.getName());
	    try {
	      testcase = "" + context.getCurrentXmlTest().getParameter("testcase");
	    } catch (Exception e) {
	      LOG.error("could not get parameter from xml: " + e);
	    }
	    if (testcase.equals("null"))
	      testcase = getClass().getSimpleName();
	    Object[][] rawData = testEngineFactory.loadRuns(testcase, null, dataProviders, constantProviders, context);
	    // Logs the row count and column count. The column count is -1 when there are no rows.
	    LOG.debug("runs generated: " + rawData.length + ":" + ((rawData.length > 0) ? rawData[0].length : -1));
	    return rawData;
	  }
	
	
	@AfterMethod(alwaysRun = true)
	public void logTestCaseEnd() {
		LOG.info("End of test case " + testName);
	}


	/**
	 * The TestInformation name takes precedence over testName whenever it is present.
	 */
	public String getTestName() {
		String tempName=testName;
		if (testInformation!=null) {
		  tempName=testInformation.getTestName();
		}
		return tempName;
	}

	/**
	 * Returns a reference to the data currently being stored.
	 */
	public Tote getData() {
		return data;
	}

	/**
	 * Sets the current data to the data that is provided.
	 * 
	 * @param data
	 */
	public void setData(Tote data) {
		this.data = data;
	}

	/**
	 * Returns the test information associated with the current test
	 */
	public TestInformation getTestInformation() {
		return testInformation;
	}

	/**
	 * Sets the current test information to the data given.
	 * 
	 * @param testInformation
	 */
	public void setTestInformation(TestInformation testInformation) {
		this.testInformation = testInformation;
	}
	
	
	/**
	 * (alias for getParameter(key))
	 * 
	 */
	public Object o(String key) {
		return getParameter(key, null, Object.class);
	}
	
	/**
	 * (alias for getParameter(key, def))
	 */
	public Object o(String key, Object def) {
		return getParameter(key, def, Object.class);
	}
	  
	/**
	 * (alias for getParameter(key))
	 */
	public String s(String key) {
		return s(key, null);
	}
	  
	/**
	 * (alias for getParameter(key, def))
	 */
	public String s(String key, String def) {
		Object obj=getParameter(key, def, Object.class);
		// Returns null when neither the value nor the default exists. Any other value is turned
		// into its string form.
		return obj==null?null:""+obj;
	}

	
	/**
	 * (alias for getParameter(key))
	 */
	public int i(String key) {
		// With no default, a missing key parses "null" and throws NumberFormatException.
		return i(key, null);
	}
	
	/**
	 * (alias for getParameter(key, def))
	 */
	public int i(String key, Integer def) {
		// With default 5 and a missing key, "5" is parsed to 5.
		return Integer.parseInt(s(key, "" + def));
	}


	/**
	 * (alias for getParameter(key))
	 */
	public long l(String key) {
		// With no value and no default, Long.parseLong(null) throws NumberFormatException.
		return l(key, null);
	}
	
	/**
	 * (alias for getParameter(key, def))
	 */
	public long l(String key, Long def) {
		return Long.parseLong(s(key, (def!=null)?(""+def):null));
	}
	
	
	/**
	 * (alias for getParameter(key))
	 */
	public double d(String key) {
		// With no value and no default, Double.parseDouble(null) throws NullPointerException.
		return d(key, null);
	}
	
	/**
	 * (alias for getParameter(key, def))
	 */
	public double d(String key, Double def) {
		return Double.parseDouble(s(key, (def!=null)?(""+def):null));
	}

	
	/**
	 * (alias for getParameter(key))
	 */
	public float f(String key) {
		return f(key, null);
	}
	
	/**
	 * (alias for getParameter(key, def))
	 */
	public float f(String key, Float def) {
		return Float.parseFloat(s(key, (def!=null)?(""+def):null));
	}

	
	/**
	 * (alias for getParameter(key))
	 */
	public boolean b(String key) {
		// With no value and no default, Boolean.parseBoolean(null) returns false.
		return b(key, null);
	}
	
	/**
	 * (alias for getParameter(key, def))
	 */
	public boolean b(String key, Boolean def) {
		return Boolean.parseBoolean(s(key, (def!=null)?(""+def):null));
	}
	
	public List<?> list(String key) {
		return list(key, null);
	}
	
	public List<?> list(String key, List<?> def) {
		// A stored value that is not a List throws ClassCastException.
		return (List<?>) getParameter(key, def);
	}

	/**
	 * Gets a value for the provided key.
	 * 
	 */
	public <T> T v(String key, Class<T> type) {
		return getParameter(key, null, type);
	}

	/**
	 * Gets a value for the provided key, falling back to the given default.
	 * 
	 * @param key
	 * @param def
	 */
	public <T> T v(String key, Object def, Class<T> type) {
		return getParameter(key, def, type);
	}
	
	public Object getParameter(String key) {
		return getParameter(key, null);
	}

	public Object getParameter(String key, Object def) {
		return getParameter(key, def, Object.class);
	}

	public <T> T getParameter(String key, Object def, Class<T> type) {
		// Creates data on demand, so lookups never fail on a null Tote and a missing key returns
		// def.
		if (data==null) {data=new Tote();}
		return data.get(key, def, type);
	}

	public void put(String key, Object value) {
		if (getData()==null) {setData(new Tote());}
		getData().add(key, value);
	}

	/**
	 * This method will reload the given Tote data into this data. 
	 * 
	 * @param newData
	 */
	public void reloadData(Tote newData) {
		// Unlike put and getParameter, this does not create data, so data must be non-null.
		this.data.reload(newData);
	}
	
	public void checkAnnotations() {
		(new AnnotationParser()).scanForAnnotations(this, getClass());
	}

	/**
	 * Created on first use, so callers may add to it directly.
	 */
	public Tote getDataProviders() {
		if (dataProviders==null){dataProviders=new Tote();}
		return dataProviders;
	}
	
	public Tote getConstantProviders() {
		if (constantProviders==null){constantProviders=new Tote();}
		return constantProviders;
	}
	

}
