/*
 * Builds an object of a given class from a JSONObject by reflection: fromJson creates the instance
 * with its no-argument constructor and fillFields sets each field whose name is a non-null key in
 * the JSON. fillFields calls fromJson again for nested objects and for list elements that are
 * objects, so whole trees are mapped.
 */
package com.netease.nim.hotfix.http;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonMapper {
    public static Object fromJson(org.json.JSONObject json, Class type) {
        Object object = null;

        try {
            Object instance = type.newInstance();
            // The instance is kept before filling, so an exception while filling still returns the
            // object with the fields set so far; null comes back only when the class cannot be
            // instantiated.
            object = instance;
            fillFields(instance, json, type);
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

    private static void fillFields(Object instance, JSONObject json, Class clazz)
            throws IllegalAccessException, JSONException, InstantiationException {
        // Superclass fields are set first, walking up until getSuperclass returns null, so
        // inherited fields are filled too.
        if (clazz.getSuperclass() != null) {
            fillFields(instance, json, clazz.getSuperclass());
        }

        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            Class fieldType = field.getType();
            String key = field.getName();
            // A missing key or a JSON null leaves the field at its default value.
            if (json.has(key) && !json.isNull(key)) {
                if (!fieldType.isPrimitive()
                        && !(fieldType.getName().equals(Boolean.class.getName())
                        || fieldType.getName().equals(Byte.class.getName())
                        || fieldType.getName().equals(Character.class.getName())
                        || fieldType.getName().equals(Short.class.getName())
                        || fieldType.getName().equals(Integer.class.getName())
                        || fieldType.getName().equals(Long.class.getName())
                        || fieldType.getName().equals(Float.class.getName())
                        || fieldType.getName().equals(Double.class.getName()))) {
                    // Any field that can hold a String, such as String or Object, gets the text
                    // form of the value, so a JSON 12 becomes "12".
                    if (fieldType.isAssignableFrom(String.class)) {
                        field.set(instance, String.valueOf(json.get(key)));
                    } else if (fieldType.isAssignableFrom(ArrayList.class)) {
                        ArrayList list = new ArrayList();
                        Type collectionType = null;
                        if((collectionType = field.getGenericType()) instanceof ParameterizedType) {
                            ParameterizedType type = (ParameterizedType) collectionType;
                            if(type.getActualTypeArguments()[0] instanceof Class) {
                                Class elementType = (Class) type.getActualTypeArguments()[0];
                                if(json.get(key) instanceof JSONArray) {
                                    JSONArray array = json.getJSONArray(key);
                                    for (int i = 0; i < array.length(); i++) {
                                        if(array.get(i) instanceof JSONObject) {
                                            JSONObject object = array.getJSONObject(i);
                                            Object value = fromJson(object, elementType);
                                            list.add(value);
                                        } else {
                                            // Non-object elements are kept only when their parsed
                                            // class fits elementType, so a List<String> field
                                            // given ["a", 1] holds just "a".
                                            if(elementType.isAssignableFrom(array.get(i).getClass())) {
                                                list.add(array.get(i));
                                            }
                                        }
                                    }
                                }
                                // Set even when the JSON value is not an array, giving an empty
                                // list.
                                field.set(instance, list);
                            }
                        }
                    } else {
                        // Any other type needs a JSON object under the key and a no-argument
                        // constructor; the extra instance only supplies the class, and a
                        // non-object value throws, ending the fill.
                        Object object = fromJson(json.getJSONObject(key), fieldType.newInstance().getClass());
                        field.set(instance, object);
                    }
                } else {
                    // primitives and their wrappers: convert from the string form when the JSON type differs
                    Object value = json.get(key);
                    // Matches only when the field is a wrapper of the parsed type; a primitive
                    // field such as int never matches Integer here, so it always takes the parse
                    // path below.
                    if (field.getType().isAssignableFrom(value.getClass())) {
                        field.set(instance, value);
                    } else {
                        Class rawType = field.getType();
                        // Parsing goes through the text form: an int field given 3 or "3" gets 3,
                        // a double field given 5 gets 5.0, a char field takes the first character,
                        // and boolean is true only for "true" in any case; text that does not
                        // parse throws and stops the fill.
                        String stringValue = value.toString();
                        Object object = stringValue;
                        if (int.class == rawType || Integer.class == rawType) {
                            object = Integer.parseInt(stringValue);
                        } else if (long.class == rawType || Long.class == rawType) {
                            object = Long.parseLong(stringValue);
                        } else if (short.class == rawType || Short.class == rawType) {
                            object = Short.parseShort(stringValue);
                        } else if (char.class == rawType || Character.class == rawType) {
                            object = Character.valueOf(stringValue.charAt(0));
                        } else if (byte.class == rawType || Byte.class == rawType) {
                            object = Byte.valueOf(stringValue);
                        } else if (float.class == rawType || Float.class == rawType) {
                            object = Float.parseFloat(stringValue);
                        } else if (double.class == rawType || Double.class == rawType) {
                            object = Double.parseDouble(stringValue);
                        } else if (boolean.class == rawType || Boolean.class == rawType) {
                            object = Boolean.valueOf(stringValue);
                        }

                        field.set(instance, object);
                    }
                }
            }
        }
    }

}
