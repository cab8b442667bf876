package com.lanveria.testng.annotations;

import com.lanveria.annotations.ToteAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.atteo.classindex.IndexAnnotated;

/**
 * Annotation used to mark a dataProvider class.
 *
 * Constants and data provider classes use the ToteProvider annotation to give
 * the classes a name. This name is used to reference the dataProvider when
 * running a test. This allows a test to report the data provider used and make
 * it easy to change providers for tests.
 */
@ToteAnnotation
@Retention(value = java.lang.annotation.RetentionPolicy.RUNTIME)
@IndexAnnotated
public @interface ToteProvider {

    /**
     * The name of the dataProvider. This name can be used in ToteData in place
     * of the full class name. Defaults to the empty string.
     *
     * @return
     */
    String name() default "";
}
