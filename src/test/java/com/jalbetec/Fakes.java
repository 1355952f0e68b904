/*
 * Builds interface doubles with java.lang.reflect.Proxy. A method whose name is a key of answers
 * returns that value; any other method returns its primitive type's zero value, or null.
 */
package com.jalbetec;

import java.lang.reflect.Proxy;
import java.util.Map;

/** Test doubles of the SDK's own interfaces. */
public final class Fakes {
    private Fakes() {}

    /** An implementation of an SDK interface answering the named methods, defaults elsewhere. */
    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Matching is by name alone, so every overload of a name shares one answer.
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == short.class) return (short) 0;
            if (r == byte.class) return (byte) 0;
            if (r == char.class) return (char) 0;
            return null;
        });
    }
}
