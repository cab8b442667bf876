package com.lanveria.testng.performance.load;

/**
 * Exception used by Load Tests
 */
public class LoadTestException extends Exception {

    /**
     * Thrown by LoadTest when a step's class or method, or a data provider, is missing.
     */
    public LoadTestException() {
        super();
    }

    public LoadTestException(String message) {
        super(message);
    }
}
