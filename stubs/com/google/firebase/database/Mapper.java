/*
 * Part of the Firebase Realtime Database stand-in: paths, the tree's values and the mapping of
 * objects to the tree and back, as Firebase does it (public fields and getters/setters, @Exclude,
 * integral numbers as Long).
 */
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Mapper {
    private Mapper() {
    }

    static String normalize(String path) {
        return String.join("/", keys(path));
    }

    /**
     * Firebase throws for keys holding '.', '#', '$', '[' or ']', apart from its .info paths; here
     * any key is taken.
     */
    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** A deep copy of a tree value, in the types Firebase hands out. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put((String) e.getKey(), copy(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(copy(item));
            }
            return copy;
        }
        return value;
    }

    /** Puts the server's time in the place of ServerValue.TIMESTAMP. */
    @SuppressWarnings("unchecked")
    static Object resolve(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            // Firebase fills in the server's clock; here it is this device's time.
            if ("timestamp".equals(map.get(".sv"))) {
                return System.currentTimeMillis();
            }
            map.replaceAll((k, v) -> resolve(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(Mapper::resolve);
        }
        return value;
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        // Firebase accepts only Integer and Long here and throws for other Number types; this stub
        // turns any into a Long, so a BigDecimal 2.9 gives 2.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Firebase throws for a Character and stores an enum by name(); this stub stores
        // toString() of both.
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(e.getValue());
                if (child != null) {
                    // Firebase throws for a map key that is not a String; here any key is turned
                    // into one.
                    map.put(String.valueOf(e.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // Firebase throws for arrays and asks for Lists; this stub stores them as lists.
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : arrayToList(value);
            for (Object item : items) {
                list.add(toTree(item));
            }
            return list.isEmpty() ? null : list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Method m : value.getClass().getMethods()) {
            String name = propertyOfGetter(m);
            if (name != null) {
                put(map, name, invoke(m, value));
            }
        }
        for (Field f : value.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())
                    && !f.isAnnotationPresent(Exclude.class)) {
                try {
                    put(map, f.getName(), f.get(value));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException(e.getMessage());
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            map.put(key, child);
        }
    }

    private static List<Object> arrayToList(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    private static String propertyOfGetter(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.isAnnotationPresent(Exclude.class)
                || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) {
            return null;
        }
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3) {
            return decapitalize(n.substring(3));
        }
        if (n.startsWith("is") && n.length() > 2) {
            return decapitalize(n.substring(2));
        }
        return null;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to call " + m + ": " + e.getCause());
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object value, Type type) {
        return (T) convert(copy(value), type);
    }

    private static Object convert(Object value, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (value == null) {
            return raw.isPrimitive() ? convert(raw == boolean.class ? (Object) false : (Object) 0L, raw) : null;
        }
        if (raw == Object.class) {
            return value;
        }
        if (raw == String.class) {
            // Firebase throws unless the value is a String; here any value gives its text, so 5L
            // gives "5".
            return value.toString();
        }
        if (raw == Boolean.class || raw == boolean.class) {
            // Firebase throws for a non-Boolean; here its text is parsed, so "yes" gives false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        }
        if (Number.class.isAssignableFrom(raw) || raw.isPrimitive()) {
            Number n = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
            // Firebase throws for text or a value outside the int range; here text is parsed and
            // intValue wraps, so 4294967297 gives 1.
            if (raw == Integer.class || raw == int.class) return n.intValue();
            if (raw == Long.class || raw == long.class) return n.longValue();
            if (raw == Double.class || raw == double.class) return n.doubleValue();
            if (raw == Float.class || raw == float.class) return n.floatValue();
            return n;
        }
        if (raw.isEnum()) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value.toString())) {
                    return constant;
                }
            }
            throw new DatabaseException("No enum constant " + value + " in " + raw);
        }
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : asMap(value).entrySet()) {
                map.put(e.getKey(), convert(e.getValue(), args == null ? Object.class : args[1]));
            }
            return map;
        }
        if (List.class.isAssignableFrom(raw) || Collection.class.isAssignableFrom(raw)) {
            List<Object> list = new ArrayList<>();
            // Firebase throws when a List is asked for and the value is a map; here the map's
            // values are taken.
            for (Object item : value instanceof List ? (List<?>) value : asMap(value).values()) {
                list.add(convert(item, args == null ? Object.class : args[0]));
            }
            return list;
        }
        return toObject(asMap(value), raw);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        if (value instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), list.get(i));
            }
            return map;
        }
        throw new DatabaseException("Can't convert " + value + " to an object");
    }

    private static Object toObject(Map<String, Object> values, Class<?> type) {
        Object object;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(type + " has no constructor without arguments");
        }
        Map<String, Method> setters = new HashMap<>();
        for (Method m : type.getMethods()) {
            if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterCount() == 1
                    && !Modifier.isStatic(m.getModifiers())) {
                setters.put(decapitalize(m.getName().substring(3)), m);
            }
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Method setter = setters.get(e.getKey());
            if (setter != null) {
                invoke(setter, object, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                continue;
            }
            try {
                Field f = type.getField(e.getKey());
                f.set(object, convert(e.getValue(), f.getGenericType()));
            } catch (NoSuchFieldException ignored) {
                // Firebase ignores a value that the class has no property for
            } catch (IllegalAccessException ex) {
                throw new DatabaseException(ex.getMessage());
            }
        }
        return object;
    }

    static List<String> orderedKeys(Object value) {
        if (value instanceof Map) {
            List<String> keys = new ArrayList<>(((Map<String, ?>) value).keySet());
            keys.sort(Mapper::compareKeys);
            return keys;
        }
        if (value instanceof List) {
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                keys.add(String.valueOf(i));
            }
            return keys;
        }
        return Arrays.asList();
    }

    static Object child(Object value, String key) {
        return asChildren(value).get(key);
    }

    static Map<String, Object> asChildren(Object value) {
        return value instanceof Map || value instanceof List ? asMap(value) : new HashMap<>();
    }

    /** Firebase's order of keys: integers first, by value, then strings. */
    static int compareKeys(String a, String b) {
        // Firebase counts only keys that fit a 32-bit integer as numbers; here 10000000000 sorts
        // after 3000000000, while Firebase compares both as strings and puts it first.
        Long la = asLong(a);
        Long lb = asLong(b);
        if (la != null && lb != null) return la.compareTo(lb);
        if (la != null) return -1;
        if (lb != null) return 1;
        return a.compareTo(b);
    }

    private static Long asLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Firebase's order of values: null, false, true, numbers, strings, objects. */
    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        // Objects compare equal here; Firebase orders them by key.
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (Boolean.FALSE.equals(v)) return 1;
        if (Boolean.TRUE.equals(v)) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
