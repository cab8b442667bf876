package com.lanveria.annotations;

import java.lang.annotation.Annotation;

/**
 * Processes an annotation found by AnnotationParser on the given object's class.
 */
public interface ToteLabel {

    void process(Object object, Class theClass, Annotation annotation);
}
