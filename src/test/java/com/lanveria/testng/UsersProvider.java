/*
 * Registers, under the name users, a provider of three runs added with the run_*# key, which Tote
 * numbers run_0, run_1 and run_2 in order.
 */
package com.lanveria.testng;

import com.lanveria.Tote;
import com.lanveria.testng.annotations.ToteProvider;
import com.lanveria.testng.data.DataProviderContainer;

import java.util.List;

/**
 * Three runs of user data: alice, bob and one without a scenario.
 */
@ToteProvider(name = "users")
public class UsersProvider extends DataProviderContainer {

    /**
     * The third run has no scenario, so its row is named by its run number.
     */
    @Override
    protected void init() {
        set(() -> new Tote()
                .add("run_*#", new Tote().add("scenario", "alice").add("age", 30).add("admin", true).add("roles", List.of("admin")))
                .add("run_*#", new Tote().add("scenario", "bob").add("age", 41))
                .add("run_*#", new Tote().add("age", 7)));
    }
}
