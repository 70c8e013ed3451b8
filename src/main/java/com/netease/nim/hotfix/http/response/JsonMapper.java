/*
 * Fills a new instance of a class from a JSONObject by reflection, matching each declared field,
 * inherited ones included, to the JSON key of the same name. Primitive and boxed fields are copied
 * or parsed from the value's text, string-compatible fields get the value's text, fields that
 * accept an ArrayList are read element by element, and any other field type is mapped recursively
 * from a nested object.
 */
package com.netease.nim.hotfix.http.response;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonMapper {
    /**
     * Needs a no-argument constructor; returns null only when instantiation fails, while an error
     * during population keeps the fields set so far and still returns the object.
     */
    public static Object fromJson(JSONObject json, Class<?> cls) {
        Object object = null;
        try {
            object = cls.newInstance();
            populateFields(object, json, cls);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    private static void populateFields(Object object, JSONObject obj, Class<?> cls) throws Exception {
        // Superclass fields are filled first, recursing up to Object.
        if (cls.getSuperclass() != null) {
            populateFields(object, obj, cls.getSuperclass());
        }

        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            Class<?> type = field.getType();
            String name = field.getName();
            // A missing key or a JSON null leaves the field at its default.
            if (obj.has(name) && !obj.isNull(name)) {
                if (type.isPrimitive() || isBoxedType(type)) {
                    // E.g. an int field with JSON 5: int.class does not accept Integer, so the
                    // text "5" is parsed back to 5; a long field given 5 becomes 5L the same way.
                    setFieldValue(field, object, obj.get(name));
                } else if (type.isAssignableFrom(String.class)) {
                    // Matches String, CharSequence and Object fields, so a nested object or array
                    // stored in one becomes its JSON text.
                    field.set(object, String.valueOf(obj.get(name)));
                } else if (type.isAssignableFrom(ArrayList.class)) {
                    // Covers fields typed as any supertype of ArrayList, such as List or
                    // Collection.
                    readList(field, name, object, obj);
                } else {
                    field.set(object, fromJson(obj.getJSONObject(name), type.newInstance().getClass()));
                }
            }
        }
    }

    private static ArrayList<Object> readList(Field field, String name, Object object, JSONObject obj) throws Exception {
        ArrayList<Object> localArrayList = new ArrayList<Object>();
        Type genericType = field.getGenericType();

        if ((genericType instanceof ParameterizedType)) {
            ParameterizedType parameterizedType = (ParameterizedType) genericType;
            // A raw list field or a wildcard element type leaves the field untouched.
            if ((parameterizedType.getActualTypeArguments()[0] instanceof Class)) {
                Class<?> cls = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
                // A value that is not an array still sets an empty list.
                if ((obj.get(name) instanceof JSONArray)) {
                    JSONArray jsonArray = obj.getJSONArray(name);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if ((jsonArray.get(i) instanceof JSONObject)) {
                            localArrayList.add(fromJson(jsonArray.getJSONObject(i), cls));
                        } else {
                            // Plain values are kept only if already of the element class, so a
                            // List<String> given [1, "a"] becomes ["a"].
                            if (cls.isAssignableFrom(jsonArray.get(i).getClass())) {
                                localArrayList.add(jsonArray.get(i));
                            }
                        }
                    }
                }
                field.set(object, localArrayList);
            }
        }
        return localArrayList;
    }

    private static void setFieldValue(Field field, Object object, Object fieldValue) throws IllegalAccessException {
        if (field.getType().isAssignableFrom(fieldValue.getClass())) {
            field.set(object, fieldValue);
        } else {
            field.set(object, parsePrimitive(field.getType(), fieldValue.toString()));
        }
    }

    private static Object parsePrimitive(Class<?> cls, String value) {
        if ((Integer.TYPE == cls) || (Integer.class == cls)) {
            return Integer.parseInt(value);
        }
        if ((Long.TYPE == cls) || (Long.class == cls)) {
            return Long.parseLong(value);
        }
        if ((Short.TYPE == cls) || (Short.class == cls)) {
            return Short.parseShort(value);
        }
        if ((Character.TYPE == cls) || (Character.class == cls)) {
            // Takes the first character; an empty string throws, which fromJson catches.
            return Character.valueOf(value.charAt(0));
        }
        if ((Byte.TYPE == cls) || (Byte.class == cls)) {
            return Byte.valueOf(value);
        }
        if ((Float.TYPE == cls) || (Float.class == cls)) {
            return Float.parseFloat(value);
        }
        if ((Double.TYPE == cls) || (Double.class == cls)) {
            return Double.parseDouble(value);
        }
        if ((Boolean.TYPE == cls) || (Boolean.class == cls)) {
            // Any text other than true, ignoring case, gives false.
            return Boolean.valueOf(value);
        }
        return value;
    }

    private static boolean isBoxedType(Class<?> cls) {
        // Compares class names for the eight wrapper types; primitives are caught by isPrimitive
        // before this is called.
        if ((cls.getName().equals(Boolean.class.getName())) || (cls.getName().equals(Byte.class.getName())) || (cls.getName().equals(Character.class.getName())) || (cls.getName().equals(Short.class.getName())) || (cls.getName().equals(Integer.class.getName())) || (cls.getName().equals(Long.class.getName())) || (cls.getName().equals(Float.class.getName()))
                || (cls.getName().equals(Double.class.getName()))) {
            return true;
        }
        return false;
    }
}
