/*
 * Kept at runtime, so each key field's spec can be read by reflection.
 */
package com.netease.nrtc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an engine parameter key: the value type, the allowed values (empty means any) and
 * whether it may be set while the engine runs. Read by reflection in RtcParameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParameterSpec {
    /**
     * The class that a value for the key must have.
     */
    Class type();

    int[] intValues() default {};

    String[] stringValues() default {};

    /**
     * Defaults to false, so a key is not settable while the engine runs unless marked.
     */
    boolean runtime() default false;
}
