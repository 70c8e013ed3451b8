/*
 * Returns the public fields of a class that carry the static modifier, including inherited ones
 * since getFields is used, found by searching the modifier string.
 */
package com.netease.nrtc.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class StaticFieldUtils {

    public static List getStaticFields(Class clazz) {
        Field[] fields = clazz.getFields();
        List<Field> staticFields = new ArrayList<>();
        for (Field field : fields) {
            String modifiers = Modifier.toString(field.getModifiers());
            if (modifiers.contains("static")) {
                staticFields.add(field);
            }
        }
        return staticFields;
    }
}
