package com.lanveria.testng;

import com.lanveria.Tote;

import java.util.List;

import org.testng.ITestContext;
import org.testng.annotations.DataProvider;

/**
 * TestEngineFactory reads only getScenario and getRunNumber through this interface.
 */
public interface TestEngineInterface {
	public Tote getDataProviders();
	
	public Tote getConstantProviders();

	/**
	 * Hook called by initDataProviders after the defaults are added and before the annotation
	 * scan.
	 */
	public void defineDataProviders();

	public void defineDataProviders(Tote dataProviders, Tote constantProviders);
	
	/**
	 * Comma-separated scenario names or zero-based row indexes used to filter the generated runs.
	 */
	public String getScenario();
	
	public String getRunNumber();

	public void setScenario(String scenario);

	public void setRunNumber(String runNumber);
	
	/**
	 * In TestEngine this counter is static and shared by all instances.
	 */
	public int getTestnumber();
	
	public void setTestnumber(int testnumber);
	
	/**
	 * This method provides the TestNG calls the data associated with this test.
	 */
	@DataProvider(name = "Provider")
	public Object[][] provideData( ITestContext context) throws Exception ;

	/**
	 * Returns a reference to the data currently being stored.
	 */
	public Tote getData();

	/**
	 * Sets the current data to the data that is provided.
	 */
	public void setData(Tote data);
	
	/**
	 * Returns the test information associated with the current test
	 */
	public TestInformation getTestInformation();

	/**
	 * Sets the current test information to the data given.
	 */
	public void setTestInformation(TestInformation testInformation);
	
	public Object getParameter(String key);

	public Object getParameter(String key, Object def);

	public <T> T getParameter(String key, Object def, Class<T> type);

	public <T> T v(String key, Class<T> type);

	public <T> T v(String key, Object def, Class<T> type);
	
	public Object o(String key);
	
	public Object o(String key, Object def);
	
	public String s(String key);
	
	public String s(String key, String def);

	/**
	 * The numeric and boolean accessors parse the string form of the stored value or of the
	 * default.
	 */
	public int i(String key);
	
	public int i(String key, Integer def);

	public long l(String key);
	
	public long l(String key, Long def);
	
	public double d(String key);
	
	public double d(String key, Double def);

	public float f(String key);
	
	public float f(String key, Float def);
	
	public boolean b(String key);
	
	public boolean b(String key, Boolean def);
	
	public List<?> list(String key);

	public List<?> list(String key, List<?> def);

	/**
	 * Creates the data Tote first when it is null.
	 */
	public void put(String key, Object value);

	/**
	 * This method will reload the given Tote data into this data. 
	 * 
	 * @param newData
	 */
	public void reloadData(Tote newData);
}
