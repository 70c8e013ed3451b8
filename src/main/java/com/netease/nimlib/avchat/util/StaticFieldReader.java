/*
 * Uses reflection to collect the current values of a class's public static fields, inherited ones
 * included, in the order getFields returns them.
 */
package com.netease.nimlib.avchat.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class StaticFieldReader {
    public StaticFieldReader() {
    }

    public static List<Object> readStaticFields(Class target) {
        Field[] fields = target.getFields();
        List<Object> output = new ArrayList<>();

        for (Field field : fields) {
            // Tests the modifier text, so "public static final" passes. A field whose read throws
            // IllegalAccessException is logged and left out of the list.
            if (Modifier.toString(field.getModifiers()).contains("static")) {
                try {
                    Object value = field.get(null);
                    output.add(value);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return output;
    }
}
