/*
 * Supplies a single run, run_0, whose only value is host set to localhost.
 */
package com.lanveria.testng;

import com.lanveria.Tote;
import com.lanveria.testng.data.DataProviderContainer;

/**
 * One run of constants.
 */
public class LoginConstants extends DataProviderContainer {

    @Override
    protected void init() {
        set(() -> new Tote().add("run_0", new Tote().add("host", "localhost")));
    }
}
