package cinnamon.shaded.dynamic;

import cinnamon.shaded.datastructure.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public final class Reflective {

    private Reflective() {

    }

    /**
     * Calls the first public static method of the named class with the given name whose return
     * type fits returnType and whose parameters are each filled by one of the offered values,
     * matched by type in any order. Methods passed over are reported to debug with the reason.
     * Returns empty when no method fits. An exception thrown by the called method is rethrown as
     * it is.
     */
    public static <T> Optional<T> callFirstStaticMethod(final ClassLoader classLoader,
                                                        final String className,
                                                        final String methodName,
                                                        final List<Pair<Class<?>, Object>> parameters,
                                                        final Class<T> returnType,
                                                        final Consumer<String> debug) throws Throwable {
        final Class<?> clazz = Class.forName(className, false, classLoader);
        for (final Method method : clazz.getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers())) {
                debug.accept("Skipping [" + method + "]: not static");
                continue;
            }
            if (!returnType.isAssignableFrom(method.getReturnType())) {
                debug.accept("Skipping [" + method + "]: return type is not " + returnType.getName());
                continue;
            }
            final Object[] arguments = arguments(method.getParameterTypes(), parameters);
            if (arguments == null) {
                debug.accept("Skipping [" + method + "]: parameters not offered " + offered(parameters));
                continue;
            }
            try {
                return Optional.ofNullable(returnType.cast(method.invoke(null, arguments)));
            } catch (final InvocationTargetException e) {
                throw e.getCause();
            }
        }
        return Optional.empty();
    }

    /**
     * The offered values in the order of the parameter types, each value used once, or null when
     * a parameter type is not offered.
     */
    private static Object[] arguments(final Class<?>[] parameterTypes,
                                      final List<Pair<Class<?>, Object>> parameters) {
        final Object[] arguments = new Object[parameterTypes.length];
        final boolean[] used = new boolean[parameters.size()];
        for (int i = 0; i < parameterTypes.length; i++) {
            int j = 0;
            while (j < parameters.size() && (used[j] || !parameterTypes[i].isAssignableFrom(parameters.get(j).first()))) {
                j++;
            }
            if (j == parameters.size()) {
                return null;
            }
            used[j] = true;
            arguments[i] = parameters.get(j).second();
        }
        return arguments;
    }

    private static String offered(final List<Pair<Class<?>, Object>> parameters) {
        final Class<?>[] types = new Class<?>[parameters.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = parameters.get(i).first();
        }
        return Arrays.toString(types);
    }

}
