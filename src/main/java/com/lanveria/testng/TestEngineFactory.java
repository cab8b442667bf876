/*
 * Builds the TestNG data-provider rows for a test engine, each row a pair of a Tote of parameters
 * and a TestInformation. loadRuns asks every provider in the two provider Totes to load its data,
 * merges one constant set into each run row, and then narrows the rows using the engine's scenario
 * or run-number strings. Constants come from each constant provider's "run_0" entry and are merged
 * into one Tote. Run entries from all run providers are renumbered "run_0", "run_1" and so on, in
 * key order.
 */
package com.lanveria.testng;

import com.lanveria.Tote;
import com.lanveria.data.ToteDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestContext;

public class TestEngineFactory {
	private final Logger LOG = LoggerFactory.getLogger(getClass());

	private TestEngineInterface options;

	public TestEngineFactory(TestEngineInterface te) {
		options = te;
	}
	
	public Object[][] loadRuns(final String testcase, Object[][] rawData, Tote dataProviders, Tote constantProviders,
			ITestContext context) {
		// When the test case name contains ".xml" and rawData is given, no rows are built here and
		// rawData is only filtered.
		if (testcase==null || !testcase.contains(".xml") || rawData == null) {
			TestInformation runInfo = new TestInformation();
			runInfo.setTestCase(testcase);
			runInfo.setTestContext(context);
			// With no providers at all, one row with null data is produced, so the test runs once.
			if (dataProviders == null && constantProviders==null) {
				rawData = new Object[1][2];
				rawData[0][0] = null;
				rawData[0][1] = runInfo;
			} else {
				
				Tote[] runParameters=buildInternalParameters(constantProviders, dataProviders);
				int dataSetCount = runParameters.length;
				rawData = new Object[dataSetCount][2];
				// Set before the loop so that every per-row copy made by the copy constructor
				// carries the total row count.
				runInfo.setMaxNumberOfRuns(rawData.length);

				for(int i=0; i<rawData.length; i++) {
					rawData[i][0]=runParameters[i];
					rawData[i][1]=new TestInformation(runInfo);
				}
				
			}
		}
		// Rows passed in unchanged are still filtered by scenario or run number.
		return scenario(rawData);
	}
	
	

	
	private Tote[] buildInternalParameters(Tote constantProviders, Tote dataProviders) {
		Tote constants = buildDataFromInternal(constantProviders, false);
		Tote data = buildDataFromInternal(dataProviders, true);
		
		return buildParameters(constants, data);
		
	}
	
	/**
	 * One row per run entry; a row holds the constants first, then that run's values. Because
	 * buildDataFromInternal never returns null, an empty run set still yields one row that holds
	 * only the constants.
	 */
	private Tote[] buildParameters(Tote constants, Tote data) {
		int dataLength=(data!=null)?data.size():0;
		if (dataLength < 1 && constants != null) {
			dataLength = 1;
		}
		Tote[] parameters=new Tote[dataLength];
		
		for(int i=0; i<parameters.length; i++) {
			System.out.println("--Generating run: "+(i+1));
			parameters[i]=new Tote();
			
			System.out.println("    adding constants, if any");
			
			if (constants != null && constants.get("run_0") != null) {
				System.out.println("\tloading constants");
				Tote runData = (Tote)constants.get("run_0");
				runData = (runData == null) ? new Tote() : runData;
				List<String> keys = runData.keys();

				for (String key : keys) {
					// Values under "ppk" are left out of the console output but are still added to
					// the row.
					if (!key.equals("ppk"))
						System.out.println("        Adding constant: " + key + " = " + runData.get(key));
					parameters[i].add(key, runData.get(key));
				}
			}

			
			
			System.out.println("    adding run data");
			
			if (data != null && data.get("run_" + i) != null) {
				Tote runData = (Tote)data.get("run_" + i);
				runData = (runData == null) ? new Tote() : runData;
				List<String> keys = runData.keys();

				for (String key : keys) {
					if (!key.equals("ppk"))
						System.out.println("        data: " + key + " = " + runData.get(key));
					parameters[i].add(key, runData.get(key));
				}
			}
			
			
		}
		
		return parameters;
	}

	/**
	 * The runData flag selects the mode. For run data, every entry of every provider becomes a new
	 * run and the counter continues across providers: if A returns 2 entries and B returns 3, the
	 * result holds run_0 to run_4. For constants, only each provider's "run_0" is read and all are
	 * merged into one Tote under "run_0". Each value in providerList must be a ToteDataProvider.
	 */
	private Tote buildDataFromInternal(final Tote providerList, boolean runData) {
		Tote dataInfo = new Tote();
		
		LOG.debug("building " + ((runData) ? "run data" : "constant data"));

		if (providerList != null) {
			List<String> keys;
			int counter = 0;
			keys = providerList.keys();

			for (String k : keys) {
				LOG.debug("building internal data: " + k);

				Tote tempData = buildData( (ToteDataProvider) providerList.get(k));

				if (tempData != null) {
					if (runData) {
						List<String> ks = tempData.keys();
						for (String kk : ks) {
							dataInfo.add("run_" + counter, tempData.get(kk));
							counter++;
						}
					} else {
						Tote first = (Tote)tempData.get("run_0");
						// Fetching with a default and then re-adding stores the shared constants
						// Tote on the first provider; later providers reuse it.
						Tote constantsData = (Tote)dataInfo.get("run_0",new Tote());
						dataInfo.add("run_0", constantsData);
						
						if (first == null) {
							LOG.warn(k + ": The data for the constants was null. If you were expecting constants,"
									+ "then they may not have been configured correctly.");
						} else {
							List<String> ks = first.keys();
							for (String kk : ks) {
								constantsData.add(kk, first.get(kk));
							}
						}
					}
				}
			}
			
		}
		return dataInfo;
	}

	private Tote buildData(final ToteDataProvider provider) {
			return provider.loadData();
	}
	

	/**
	 * A comma-separated scenario list takes precedence over run numbers. For each entry, the first
	 * row whose "scenario" key matches, ignoring case, is taken; otherwise the entry is read as a
	 * row index. With "login,2", the row with scenario login is taken, then rawData[2]. Entries
	 * that are neither a match nor a valid index are logged and skipped, and repeated entries
	 * select the same row again. If nothing is selected, all rows are returned.
	 */
	protected Object[][] scenario(Object[][] rawData) {
		final List<Object[]> selectedRuns = new ArrayList<Object[]>();
		final String scenarios = "" + options.getScenario();
		final String runs = "" + options.getRunNumber();
		
		System.out.println("scenario: "+scenarios);
		System.out.println("runs: "+runs);
		
		if (!scenarios.isEmpty()) {
			final String[] scenes = scenarios.split(",");
			for (final String scenario : scenes) {
				Object[] selectedRun = null;
				
				for (int i = 0; i < rawData.length; i++) {
					String foundKey = findScenario(scenario, (Tote) rawData[i][0]);
					if (!foundKey.isEmpty()) {
						System.out.println("found the scenario: "+scenario);
						selectedRun = rawData[i];
						break;
					}
				}
				
				if (selectedRun == null) {
					try {
					  int runIndex = Integer.parseInt(scenario);
						selectedRun = rawData[runIndex]; // user has provided a
						// specific run number
					} catch (Exception e) {
						LOG.warn("the given run number was not a number and the scenario was not found:\n"
								+ e.getMessage());
					}
				}
				
				if (selectedRun != null) {
					selectedRuns.add(selectedRun);
				}
			}
		} else if (!runs.isEmpty()) {
			final String runNumbers[] = runs.split(",");
			for (String runNumber : runNumbers) {
				Object[] selectedRun = null;
				if (!runNumber.isEmpty()) {
					try {
					  int runIndex = Integer.parseInt(runNumber);
						// An index that is not numeric or out of range is caught below and
						// skipped.
						selectedRun = rawData[runIndex];
					} catch (Exception e) {
						LOG.warn("the given run number was not a number and the scenario was not found:\n"
								+ e.getMessage(), e);
					}
				}
				if (selectedRun != null) {
					selectedRuns.add(selectedRun);
				}
			}
		} else {
			LOG.debug("executing all runs.");
			// use all rows
		}
		if (selectedRuns != null && selectedRuns.size() > 0) {
			rawData = new Object[selectedRuns.size()][2];
			for (int i = 0; i < rawData.length; i++) {
				rawData[i] = selectedRuns.get(i);
			}
		}
		LOG.debug("runs: " + rawData.length);
		return rawData;
	}

	/**
	 * Returns the name of the matching scenario key, or an empty string when no row value matches.
	 */
	protected String findScenario(String scenario, Tote runs) {
		String result = "";
		if (runs != null) {
			System.out.println("checking for scenario: "+scenario);
			List<String> keys = runs.keys();
			for (String key : keys) {
				System.out.println("\t"+key+"="+scenario);
				if (key.equalsIgnoreCase("scenario") && 
						runs.get(key, null, String.class).equalsIgnoreCase(scenario)) {
					result = key;
					break;
				}
			}
		}
		return result;
	}

}
