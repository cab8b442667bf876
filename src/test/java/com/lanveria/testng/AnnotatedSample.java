package com.lanveria.testng;

import com.lanveria.Tote;
import com.lanveria.testng.annotations.ToteData;

import org.testng.annotations.Factory;
import org.testng.annotations.Test;

/**
 * Names its constants on the class and its data on a test method.
 */
@ToteData(constantProvider = "com.lanveria.testng.LoginConstants")
public class AnnotatedSample extends SampleEngine {

    public AnnotatedSample() {
    }

    @Factory(dataProvider = "dataProvider")
    public AnnotatedSample(Tote data, TestInformation testInformation) {
        super(data, testInformation);
    }

    @Override
    @Test
    @ToteData(dataProvider = "users")
    public void run() {
        super.run();
    }
}
