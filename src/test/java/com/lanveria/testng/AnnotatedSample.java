package com.lanveria.testng;

import com.lanveria.Tote;
import com.lanveria.testng.annotations.ToteData;

import org.testng.annotations.Factory;

@ToteData(dataProvider = "users", constantProvider = "com.lanveria.testng.LoginConstants")
public class AnnotatedSample extends SampleEngine {

    public AnnotatedSample() {
    }

    @Factory(dataProvider = "dataProvider")
    public AnnotatedSample(Tote data, TestInformation testInformation) {
        super(data, testInformation);
    }
}
