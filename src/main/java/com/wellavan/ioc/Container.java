/*
 * Static, process-wide dependency container: bindings map a type to an implementation class or a
 * ready instance, and obtain() returns an instance memoised per type and argument list. A cache
 * miss calls construct(), which resolves the binding and takes the constructor chosen by the
 * constructor cache. It fills parameters from the caller's arguments and then from recursive
 * obtain() calls, and passes the result through initializer. A cached instance is returned without
 * reading bindings again, so bind a type before it is first obtained.
 */
package com.wellavan.ioc;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A simple IoC container, which allows classes to be bound to implementations.
 */
public class Container {

    /**
     * Values are either an implementation Class, which construct() reads, or a ready instance,
     * which bind() also caches.
     */
    private static final Map<Class, Object> bindings = new HashMap<Class, Object>();

    private static final LoadingCache<Class, Constructor> constructors =
            CacheBuilder.newBuilder().build(
                    new CacheLoader<Class, Constructor>() {
                        @Override
                        public Constructor load(Class c) {
                            Constructor[] constructors = c.getDeclaredConstructors();
                            for (Constructor constructor : constructors) {
                                if (constructor.isAnnotationPresent(Inject.class)) {
                                    constructor.setAccessible(true);
                                    return constructor;
                                }
                            }
                            if(constructors[0].getParameterTypes().length == 0){
                                constructors[0].setAccessible(true);
                                return constructors[0];
                            }
                            throw new IllegalArgumentException("No @Inject annotated constructor found for " + c);
                        }
                    });

    /**
     * Soft values may be collected under memory pressure, after which the next obtain() builds a
     * new instance.
     */
    private static final LoadingCache<Obtainment, Object> instances =
            CacheBuilder.newBuilder().softValues().build(
                    new CacheLoader<Obtainment, Object>() {
                        @Override
                        public Object load(final Obtainment obtainment) {
                            return construct(obtainment.type, obtainment.arguments);
                        }
                    });

    /**
     * Applied to every built or bound instance; the default returns its input unchanged.
     */
    public static Function<Object, Object> initializer = new Function<Object, Object>(){
        @Override
        @Nullable
        public Object apply(Object input) {
            return input;
        }
    };

    public static void clearContainerForTesting() {
        bindings.clear();
        instances.invalidateAll();
    }

    public static void bind(Class c, Object o) {
        bindings.put(c, o);
        if(!(o instanceof Class)) {
            // Cached under the no-argument key, so obtain(c) returns this instance without
            // constructing one.
            instances.put(new Obtainment(c), initializer.apply(o));
        }
    }

    public static void unbind(Class c) {
        bindings.remove(c);
        // Entries cached with extra arguments are kept.
        instances.invalidate(new Obtainment(c));
    }

    @SuppressWarnings("unchecked")
    public static <T> T obtain(Class<T> c) {
        return (T) instances.getUnchecked(new Obtainment(c));
    }

    @SuppressWarnings("unchecked")
    public static <T> T obtain(Class<T> c, Object... extraArgs) {
        // Argument lists that are equal element by element share one cached instance.
        return (T) instances.getUnchecked(new Obtainment(c, extraArgs));
    }

    private static Object construct(Class c, Object... extraArgs) {
        Class implementation = (Class) bindings.get(c);
        // Unbound concrete classes are constructed directly; interfaces and abstract classes need
        // a bound implementation.
        if (implementation == null && (c.isInterface() || Modifier.isAbstract(c.getModifiers()))) {
            throw new IllegalStateException("No " + c.getSimpleName() + " implementation bound");
        }
        Constructor constructor = constructors.getUnchecked(implementation == null ? c : implementation);

        try {
            Class[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            for(int i = 0; i < args.length; i++) {
                // Extra arguments fill parameters by position and the rest come from the
                // container: for a constructor (String, Foo, Bar) and extra args {"x"}, this
                // yields {"x", obtain(Foo), obtain(Bar)}. Surplus extra args are ignored.
                args[i] = i < extraArgs.length ? extraArgs[i] : obtain(types[i]);
            }
            return initializer.apply(constructor.newInstance(args));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot construct instance of " + c, e);
        }
    }

    /**
     * Equality and hashing use array contents, so arguments need consistent equals and hashCode.
     */
    private static class Obtainment {
        private final static Object[] NO_ARGS = new Object[0];

        private final Class type;
        private final Object[] arguments;

        private Obtainment(Class type) {
            this.type = type;
            this.arguments = NO_ARGS;
        }

        private Obtainment(Class type, Object[] arguments) {
            this.type = type;
            this.arguments = arguments;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Obtainment that = (Obtainment) o;

            return Objects.equal(this.type, that.type)
                    && Arrays.equals(this.arguments, that.arguments);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(type, Arrays.hashCode(arguments));
        }
    }
}
