package com.lanveria.testng;

import com.lanveria.Tote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.testng.annotations.Factory;
import org.testng.annotations.Test;

/**
 * An engine without providers of its own; it records each instance that TestNG runs.
 */
public class SampleEngine extends AnnotatedTestEngine {

    static final List<SampleEngine> seen = Collections.synchronizedList(new ArrayList<SampleEngine>());

    public SampleEngine() {
    }

    @Factory(dataProvider = "dataProvider")
    public SampleEngine(Tote data, TestInformation testInformation) {
        super(data, testInformation);
    }

    @Test
    public void run() {
        seen.add(this);
    }
}
