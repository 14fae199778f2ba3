/*
 * Validates a raw key-value map, as read from a configuration file, against the fields of a
 * configuration class and rewrites that map in place. sanitize formats each reflected field name
 * into a key with the NameFormatter and hands the value to check. check converts the value to the
 * field's declared generic type, recursing into lists, maps and nested configuration classes. A
 * value that cannot fit is reported through problem and removed, so the field keeps its default.
 * openPaths and keyPaths walk the same field model to collect dotted key paths without looking at
 * values, and every call shares the caller's problems list.
 */
package com.renlaza.speawaysdk.config;

import de.exlll.configlib.Configuration;
import de.exlll.configlib.Ignore;
import de.exlll.configlib.NameFormatter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Checks raw configuration values against the declared field types. Values that can be converted
 * are converted; values that don't fit are removed and reported as a problem line.
 */
final class ConfigSanitizer {
    private ConfigSanitizer() {
    }

    /**
     * Identity sentinel that check returns for a rejected value; it is compared with ==, so it can
     * never be confused with a real value, including null.
     */
    private static final Object INVALID = new Object();

    /**
     * Walks the raw values of a configuration class, with keys formatted from the field names.
     * Values that don't fit the declared type are removed, and every removal becomes one problem line.
     */
    static void sanitize(Class<?> type, Map<String, Object> values, NameFormatter formatter, String parentPath,
            List<String> problems) {
        // fields lists superclass fields first, so keys are visited in declaration order from the
        // top of the hierarchy down.
        for (Field field : fields(type)) {
            String key = formatter.format(field.getName());
            // Absent keys and explicit nulls are left as they are and produce no problem line.
            if (!values.containsKey(key) || values.get(key) == null) {
                continue;
            }
            // The top-level call passes an empty parent, so "port" stays "port", while inside a
            // section it becomes e.g. "webserver.port".
            String keyPath = parentPath.isEmpty() ? key : parentPath + "." + key;
            Object value = check(field.getGenericType(), values.get(key), formatter, keyPath, problems);
            // Removing the key rather than keeping the bad value leaves the field at its default;
            // a converted value replaces the raw one, e.g. the string "8080" becomes Integer 8080.
            if (value == INVALID) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }

    /**
     * Converts a value to the given type where possible, or reports a problem and returns INVALID.
     * Types that aren't checked are passed through unchanged.
     */
    private static Object check(Type type, Object value, NameFormatter formatter, String path, List<String> problems) {
        // Type variables, wildcards and generic array types give null from rawClass and pass
        // through unchecked.
        Class<?> raw = rawClass(type);
        if (raw == null) {
            return value;
        }
        if (raw == boolean.class || raw == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            // Only the words true and false, in any letter case, are accepted; "yes" or 1 are
            // reported.
            if (value instanceof String text && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))) {
                return Boolean.parseBoolean(text);
            }
            return problem(problems, path, "must be true or false", value);
        }
        if (isIntegral(raw)) {
            Number number = asNumber(value);
            // Wholeness is tested on the double value, so "3.0" passes and becomes 3, while "3.5"
            // fails; text that is not a number gives null from asNumber.
            if (number == null || number.doubleValue() != Math.rint(number.doubleValue())) {
                return problem(problems, path, "must be a whole number", value);
            }
            long longValue = number.longValue();
            // int, short and byte fields are range-checked: 3000000000 for an int field or 40000 for
            // a short field is reported.
            if ((raw == int.class || raw == Integer.class) && (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE)
                    || (raw == short.class || raw == Short.class) && (longValue < Short.MIN_VALUE || longValue > Short.MAX_VALUE)
                    || (raw == byte.class || raw == Byte.class) && (longValue < Byte.MIN_VALUE || longValue > Byte.MAX_VALUE)) {
                return problem(problems, path, "is too large", value);
            }
            // The Object casts stop the conditional from promoting both branches to long, so int
            // fields really receive an Integer and long fields a Long.
            return raw == long.class || raw == Long.class ? (Object) longValue : (Object) (int) longValue;
        }
        if (raw == double.class || raw == Double.class || raw == float.class || raw == Float.class) {
            Number number = asNumber(value);
            if (number == null) {
                return problem(problems, path, "must be a number", value);
            }
            // The Object cast on the double branch keeps a float field's value boxed as Float
            // instead of being widened to Double.
            return raw == float.class || raw == Float.class ? number.floatValue() : (Object) number.doubleValue();
        }
        if (raw == String.class) {
            // Any scalar, including numbers and booleans, is accepted and turned into its text
            // form; only sections and lists are refused.
            if (value instanceof Map || value instanceof Collection) {
                return problem(problems, path, "must be a single value", value);
            }
            return String.valueOf(value);
        }
        if (raw.isEnum()) {
            // Matching ignores case and accepts hyphens for underscores, so "read-only" matches
            // READ_ONLY; the constant's name string, not the enum constant, is stored back.
            String name = String.valueOf(value).trim();
            for (Object constant : raw.getEnumConstants()) {
                String constantName = ((Enum<?>) constant).name();
                if (constantName.equalsIgnoreCase(name) || constantName.equalsIgnoreCase(name.replace('-', '_'))) {
                    return constantName;
                }
            }
            // The expected names are listed in lower case, e.g. "must be one of fast, slow".
            return problem(problems, path, "must be one of " + enumNames(raw), value);
        }
        if (Collection.class.isAssignableFrom(raw)) {
            // A lone scalar is not wrapped into a one-element list; it is reported.
            if (!(value instanceof Collection<?> collection)) {
                return problem(problems, path, "must be a list", value);
            }
            // A raw collection type without a type argument gives null here, so its elements are
            // copied unchecked.
            Type elementType = typeArgument(type, 0);
            List<Object> sanitized = new ArrayList<>();
            int index = 0;
            // The index counts every element, including rejected ones, so paths such as "ports[2]"
            // point at the element's place in the file; rejected elements are dropped and null
            // elements are kept.
            for (Object element : collection) {
                Object checked = elementType != null && element != null
                        ? check(elementType, element, formatter, path + "[" + index + "]", problems) : element;
                if (checked != INVALID) {
                    sanitized.add(checked);
                }
                index++;
            }
            return sanitized;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map<?, ?> map)) {
                return problem(problems, path, "must be a section", value);
            }
            // Argument 1 is the map's value type; keys are never checked against the key type.
            Type valueType = typeArgument(type, 1);
            Map<String, Object> sanitized = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Non-text keys are turned into text, so a key 1 becomes "1".
                String key = String.valueOf(entry.getKey());
                Object checked = valueType != null && entry.getValue() != null
                        ? check(valueType, entry.getValue(), formatter, path + "." + key, problems) : entry.getValue();
                if (checked != INVALID) {
                    sanitized.put(key, checked);
                }
            }
            return sanitized;
        }
        if (isConfigurationClass(raw)) {
            if (!(value instanceof Map<?, ?> map)) {
                return problem(problems, path, "must be a section", value);
            }
            // Copied so the nested sanitize can remove and replace entries without touching the
            // map it was given; the cast assumes text keys.
            Map<String, Object> nested = new LinkedHashMap<>((Map<String, Object>) map);
            sanitize(raw, nested, formatter, path, problems);
            return nested;
        }
        // Any other type, records and plain classes included, passes through unchanged.
        return value;
    }

    /**
     * Collects the key paths of map-typed fields, descending into nested configuration sections.
     */
    static void openPaths(Class<?> type, NameFormatter formatter, String parentPath, Set<String> paths) {
        // A map-typed field is recorded as one path and not descended into, because its entries
        // come from the file rather than from declared fields.
        for (Field field : fields(type)) {
            String path = (parentPath.isEmpty() ? "" : parentPath + ".") + formatter.format(field.getName());
            Class<?> raw = rawClass(field.getGenericType());
            if (raw == null) {
                continue;
            }
            if (Map.class.isAssignableFrom(raw)) {
                paths.add(path);
            } else if (isConfigurationClass(raw)) {
                openPaths(raw, formatter, path, paths);
            }
        }
    }

    /** Collects all key paths the declared model knows about. */
    static void keyPaths(Class<?> type, NameFormatter formatter, String parentPath, Set<String> paths) {
        // Every declared field is added, including maps and lists, before descending into nested
        // sections.
        for (Field field : fields(type)) {
            String path = (parentPath.isEmpty() ? "" : parentPath + ".") + formatter.format(field.getName());
            paths.add(path);
            Class<?> raw = rawClass(field.getGenericType());
            // A map type is never descended into even when it counts as a configuration class, so
            // its entries are not listed as declared keys.
            if (raw != null && !Map.class.isAssignableFrom(raw) && isConfigurationClass(raw)) {
                keyPaths(raw, formatter, path, paths);
            }
        }
    }

    /** The non-static, non-transient, non-synthetic fields without {@link Ignore}, superclass fields first. */
    static List<Field> fields(Class<?> type) {
        // Each superclass is inserted at the front, so for C extends B extends A the order becomes
        // A, B, C; the walk stops at Object and never visits interfaces.
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> clazz = type; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            hierarchy.add(0, clazz);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> clazz : hierarchy) {
            for (Field field : clazz.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static constants, transient fields, compiler-generated fields and @Ignore fields
                // do not count as configuration keys.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                fields.add(field);
            }
        }
        return fields;
    }

    /** True for non-record classes annotated with {@link Configuration} or extending {@link PluginConfig}. */
    static boolean isConfigurationClass(Class<?> type) {
        // Records are excluded even when annotated, so check passes them through unchanged.
        if (type.isRecord()) {
            return false;
        }
        // Every superclass is checked, so a subclass of an annotated class counts even without its
        // own annotation.
        for (Class<?> clazz = type; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            if (clazz.isAnnotationPresent(Configuration.class) || PluginConfig.class.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isIntegral(Class<?> raw) {
        return raw == int.class || raw == Integer.class
                || raw == long.class || raw == Long.class
                || raw == short.class || raw == Short.class
                || raw == byte.class || raw == Byte.class;
    }

    /**
     * Text is trimmed and parsed as a long when it is a whole number, else as a double, so " 42 "
     * and "1e3" are numbers; booleans and other types give null.
     */
    private static Number asNumber(Object value) {
        if (value instanceof Number number) {
            return number;
        }
        if (value instanceof String text) {
            try {
                // Exact, where a double would round a long of more than about sixteen digits.
                return Long.parseLong(text.trim());
            } catch (NumberFormatException notWhole) {
                // Read as a double below.
            }
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> clazz) {
            return clazz;
        }
        if (type instanceof ParameterizedType parameterized && parameterized.getRawType() instanceof Class<?> raw) {
            return raw;
        }
        return null;
    }

    /**
     * Gives null when the type has no type arguments or fewer than index + 1 of them.
     */
    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType parameterized
                && parameterized.getActualTypeArguments().length > index) {
            return parameterized.getActualTypeArguments()[index];
        }
        return null;
    }

    private static String enumNames(Class<?> enumClass) {
        List<String> names = new ArrayList<>();
        for (Object constant : enumClass.getEnumConstants()) {
            names.add(((Enum<?>) constant).name().toLowerCase(Locale.ROOT));
        }
        return String.join(", ", names);
    }

    private static Object problem(List<String> problems, String path, String expectation, Object value) {
        // Produces lines such as "'webserver.port' must be a whole number (found 'abc'); using the
        // default".
        problems.add("'" + path + "' " + expectation + " (found '" + value + "'); using the default");
        return INVALID;
    }
}
