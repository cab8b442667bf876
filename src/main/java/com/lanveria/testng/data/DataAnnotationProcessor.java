/*
 * Reads a ToteData annotation's two comma-separated provider lists and adds the data provider each
 * entry names to the matching Tote of the test object. process casts the annotation to ToteData
 * and the object to TestEngineInterface; a failed cast or any other exception there is only logged
 * at debug level, so nothing is loaded. addDataProvider resolves each entry as a class name first,
 * then by ToteProvider name among indexed classes, builds it as a DataProviderContainer and adds
 * what its get returns.
 */
package com.lanveria.testng.data;

import com.lanveria.Tote;
import com.lanveria.annotations.ToteLabel;
import com.lanveria.testng.TestEngineInterface;
import com.lanveria.testng.annotations.ToteData;
import com.lanveria.testng.annotations.ToteProvider;

import java.lang.annotation.Annotation;

import org.atteo.classindex.ClassIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the data for the test.
 */
public class DataAnnotationProcessor implements ToteLabel {

    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

    @Override
    public void process(Object object, Class theClass, Annotation annotation) {

        try {
            ToteData toteData = (ToteData) annotation;

            String dataProvider = toteData.dataProvider();
            String constantProvider = toteData.constantProvider();

            // The annotation defaults are empty strings, so an unset list loads nothing.
            if (dataProvider != null && !dataProvider.isEmpty()) {
                addDataProvider(((TestEngineInterface) object).getDataProviders(), dataProvider);
            }

            if (constantProvider != null && !constantProvider.isEmpty()) {
                addDataProvider(((TestEngineInterface) object).getConstantProviders(), constantProvider);
            }

        } catch (Exception e) {
            LOG.debug("the annotation is not a ToteData annotation or the object was not a TestEngineImpl, not loading data.");
        }
    }

    public void addDataProvider(Tote providerList, String dataProvider) {

        // Spaces around each entry are trimmed, so "a, b" names a and b.
        String[] providers = dataProvider.split(",");
        // Each entry is handled on its own: a failure is logged at the outer catch and the loop
        // moves on to the next entry.
        for (String provider : providers) {
            provider = provider.trim();
            try {
                try {
                    // Only checks that the class exists; on success the entry is used as the class
                    // name unchanged.
                    Class.forName(provider);
                } catch (ClassNotFoundException cnfe) {
                    // not a class name, look it up by its ToteProvider name
                    for (Class<?> klass : ClassIndex.getAnnotated(ToteProvider.class)) {
                        String theClass = klass.getName();
                        LOG.debug("checking interpreters:" + theClass);
                        try {
                            LOG.debug("indexing interpreters: " + theClass);
                            Class<?> tempClass = Class.forName(theClass);
                            ToteProvider toteProvider = tempClass.getAnnotation(ToteProvider.class);
                            // Names must match exactly after trimming, and the first match wins;
                            // with no match the entry stays as given and the forName below fails
                            // and is logged.
                            if (toteProvider.name().equals(provider)) {
                                provider = theClass;
                                break;
                            }

                        } catch (Exception ee) {
                            LOG.warn("loaded from classindex, but still could not find the class. That is very odd. Something wonky with paths must be going on. " + ee.getMessage(), ee);
                        }
                    }
                }
                // newInstance runs the DataProviderContainer constructor, which calls init to set
                // the provider; a class that is not a DataProviderContainer fails the cast and is
                // logged.
                providerList.add("data*#", ((DataProviderContainer) Class.forName(provider).newInstance()).get());
            } catch (Exception e) {
                LOG.error("problem loading the data provider: " + e.getMessage(), e);
            }
        }

    }
}
