/*
 * Part of the Firebase Realtime Database stand-in (see FirebaseDatabase): turns written values into
 * the tree's own (String, Boolean, Long, Double, sorted maps) and read values into the app's types.
 */
package com.google.firebase.database;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    private Values() {
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object value) {
        return (T) value;
    }

    /** Empty maps and null values are dropped, as the database keeps no empty nodes. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> map = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        // A List is read through its getters like any other object here, whereas Firebase stores
        // its items under the keys 0, 1, 2 and so on.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(map, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            // Only public getters are read here; Firebase also reads public fields and honours its
            // Exclude and PropertyName annotations.
            for (Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || name.equals("getClass")
                        || getter.getParameterTypes().length > 0 || Modifier.isStatic(getter.getModifiers())) {
                    continue;
                }
                put(map, Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), invoke(getter, value));
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object normalized = normalize(value);
        if (normalized != null) map.put(key, normalized);
    }

    static <T> T convert(Object value, Class<T> type) {
        Object converted = null;
        if (type == Object.class || type.isInstance(value)) {
            converted = value;
        } else if ((type == long.class || type == Long.class) && value instanceof Long) {
            converted = value;
        } else if ((type == int.class || type == Integer.class) && value instanceof Long
                && (Long) value == ((Long) value).intValue()) {
            converted = ((Long) value).intValue();
        } else if ((type == double.class || type == Double.class) && value instanceof Number) {
            converted = ((Number) value).doubleValue();
        } else if (type == boolean.class && value instanceof Boolean) {
            converted = value;
        } else if (value instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) {
            converted = toObject(Values.<Map<String, Object>>cast(value), type);
        }
        // float and Float have no case here, so they throw, whereas Firebase converts any number
        // to float, and a Double within int range to int.
        if (converted == null) {
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                    + " to " + type.getName());
        }
        return cast(converted);
    }

    private static Object toObject(Map<String, Object> map, Class<?> type) {
        Object object;
        try {
            object = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a public no-argument constructor");
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            String setterName = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            // A key with no setter is skipped silently here, whereas Firebase also sets public
            // fields and logs a warning when neither exists.
            for (Method setter : type.getMethods()) {
                if (setter.getName().equals(setterName) && setter.getParameterTypes().length == 1) {
                    invoke(setter, object, convert(entry.getValue(), setter.getParameterTypes()[0]));
                    break;
                }
            }
        }
        return object;
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException e) {
            throw new DatabaseException(e.toString());
        } catch (InvocationTargetException e) {
            throw new DatabaseException(e.getCause().toString());
        }
    }

    /** Ranks null, false, true, numbers, strings, then maps; maps tie. */
    static int compare(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0) return byRank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }
}
