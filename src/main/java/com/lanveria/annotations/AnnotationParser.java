/*
 * Finds annotations whose own type is marked with ToteAnnotation and names a processor, on a class
 * and on its public methods, and passes each one to a new instance of that ToteLabel class.
 * scanForAnnotations feeds the class annotations first and then each method's into process, which
 * looks up the marker and dispatches.
 */
package com.lanveria.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each annotation marked with a ToteAnnotation processor to that processor.
 */
public class AnnotationParser {

    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

    /**
     * Scans the annotations on the class and on its public methods.
     */
    public void scanForAnnotations(Object object, Class theClass) {
        process(object, theClass, theClass.getAnnotations());
        for (Method method : theClass.getMethods()) {
            // getMethods also returns inherited public methods, so their annotations are processed
            // too.
            process(object, theClass, method.getAnnotations());
        }
    }

    private void process(Object object, Class theClass, Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            ToteAnnotation marker = annotation.annotationType().getAnnotation(ToteAnnotation.class);
            if (marker != null && !marker.processor().isEmpty()) {
                try {
                    // A fresh processor is built for each annotation through its no-argument
                    // constructor; a failure to build it is logged and the annotation is skipped.
                    ToteLabel label = (ToteLabel) Class.forName(marker.processor()).getDeclaredConstructor().newInstance();
                    label.process(object, theClass, annotation);
                } catch (ReflectiveOperationException e) {
                    LOG.error("could not create the annotation processor " + marker.processor() + ": " + e.getMessage(), e);
                }
            }
        }
    }
}
