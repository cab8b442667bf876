/*
 * Checks the lookup order of Tote (stored value, then system property, then default) and that a
 * typed get rejects a value of another type.
 */
package com.lanveria;

import static org.testng.Assert.assertEquals;

import org.testng.annotations.Test;

public class ToteTest {

    @Test
    public void storedValuesWinOverSystemPropertiesWhichWinOverTheDefault() {
        System.setProperty("tote.host", "property");
        try {
            assertEquals(new Tote().add("tote.host", "stored").get("tote.host", "default"), "stored");
            assertEquals(new Tote().get("tote.host", "default"), "property");
            assertEquals(new Tote().get("tote.port", "default"), "default");
        } finally {
            // Clearing the property keeps it from leaking into other tests in the same JVM.
            System.clearProperty("tote.host");
        }
    }

    @Test(expectedExceptions = ClassCastException.class)
    public void aValueOfAnotherTypeIsRefused() {
        new Tote().add("age", 30).get("age", null, String.class);
    }
}
