/*
 * Gives the same users and login providers as AnnotatedSample, but passes them to
 * defineDataProviders in code; TestEngineTest expects the same rows from both.
 */
package com.lanveria.testng;

import com.lanveria.Tote;

import org.testng.annotations.Factory;

/**
 * Adds its providers from code.
 */
public class CodedSample extends SampleEngine {

    public CodedSample() {
    }

    @Factory(dataProvider = "dataProvider")
    public CodedSample(Tote data, TestInformation testInformation) {
        super(data, testInformation);
    }

    @Override
    public void defineDataProviders() {
        defineDataProviders(new Tote().add("users", new UsersProvider().get()),
                new Tote().add("login", new LoginConstants().get()));
    }
}
