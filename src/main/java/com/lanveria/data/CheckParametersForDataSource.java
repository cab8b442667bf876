package com.lanveria.data;

import com.lanveria.Tote;
import com.lanveria.testng.data.DataAnnotationProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * The default "parameter" provider. It loads the providers named by the system property
 * dataProvider, or constantProvider when the option type is "Constant", as ToteData names them.
 */
public class CheckParametersForDataSource implements ToteDataProvider {

    private final Map<String, Object> options = new HashMap<String, Object>();

    public CheckParametersForDataSource addOption(String name, Object value) {
        options.put(name, value);
        return this;
    }

    /**
     * Returns the named providers' runs joined as run_0 to run_n, or null when the property is
     * not set.
     */
    @Override
    public Tote loadData() {
        String property = "Constant".equals(options.get("type")) ? "constantProvider" : "dataProvider";
        String names = System.getProperty(property);
        if (names == null || names.isEmpty()) {
            return null;
        }
        Tote providers = new Tote();
        new DataAnnotationProcessor().addDataProvider(providers, names);

        Tote runs = new Tote();
        for (String provider : providers.keys()) {
            Tote data = ((ToteDataProvider) providers.get(provider)).loadData();
            if (data != null) {
                for (String run : data.keys()) {
                    runs.add("run_*#", data.get(run));
                }
            }
        }
        return runs;
    }
}
