/*
 * Test steps for LoadTest that record each call in a shared synchronized list: login stores a
 * token per user, check reads it back, and reject always throws.
 */
package com.lanveria.testng.performance.load;

import com.lanveria.testng.AnnotatedTestEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Steps for load tests; each call is recorded.
 */
public class LoadSteps extends AnnotatedTestEngine {

    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @BeforeMethod(groups = "login")
    public void prepare() {
        calls.add("before " + s("user"));
    }

    @Test(groups = "login")
    public void login() {
        calls.add("login " + s("user") + "@" + s("host"));
        // check reads this token later in the same session.
        put("token", "t-" + s("user"));
    }

    public void check() {
        calls.add("check " + s("token"));
    }

    public void reject() {
        throw new IllegalStateException("no such user " + s("user"));
    }
}
