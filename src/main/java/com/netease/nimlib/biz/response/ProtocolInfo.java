/*
 * Kept at runtime and allowed only on types, so a response class's service and command ids can be
 * read from it by reflection.
 */
package com.netease.nimlib.biz.response;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The service and command ids a response class is read for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProtocolInfo {
    int serviceId();

    String commandId();
}
