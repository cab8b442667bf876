package com.lanveria.testng.annotations;

import com.lanveria.annotations.ToteAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.atteo.classindex.IndexAnnotated;

/**
 * Annotation used to provide the data provider information used for testing.
 */
@ToteAnnotation(processor = "com.lanveria.testng.data.DataAnnotationProcessor")
@Retention(value = RetentionPolicy.RUNTIME)
@IndexAnnotated
public @interface ToteData {

    /**
     * Comma separated data provider class names or ToteProvider names from
     * which to load data. This is generally used to load data which can change
     * from one execution to the next. For example, page ids.
     *
     * @return
     */
    public String dataProvider() default "";

    /**
     * Comma separated data provider class names or ToteProvider names from
     * which to load data. This is generally used to load data that will rarely
     * if ever change. For example, the test users login and password.
     *
     * @return
     */
    public String constantProvider() default "";
}
