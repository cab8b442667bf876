/*
 * Concrete test engine whose provider hook adds nothing, so only the base class's default
 * parameter providers apply.
 */
package com.lanveria.testng;

import com.lanveria.Tote;

public class AnnotatedTestEngine extends TestEngine {
	public AnnotatedTestEngine() {

	}

	public AnnotatedTestEngine(Tote data, TestInformation testInformation) {
		super(data, testInformation);

	}

	public void defineDataProviders() {

	}

}
