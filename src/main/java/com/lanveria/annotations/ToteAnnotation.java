package com.lanveria.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an annotation that AnnotationParser acts on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface ToteAnnotation {

    /**
     * Class name of the ToteLabel that processes the marked annotation. Empty means none.
     */
    String processor() default "";
}
