/*
 * The annotation is kept at runtime on parameter-key fields. It gives each key's value class, and
 * advanced defaults to false.
 */
package com.netease.nrtc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a public parameter key: its value type and whether it is an advanced setting.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParameterKey {
    Class type();

    boolean advanced() default false;
}
