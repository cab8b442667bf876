/*
 * Swaps System.out for an in-memory stream, runs the code and returns what it printed, restoring
 * the original stream even when the code throws.
 */
package com.lanveria;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Captures what a piece of code prints to System.out.
 */
public final class Printed {

    public interface Code {
        void run() throws Exception;
    }

    public static String by(Code code) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            code.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
