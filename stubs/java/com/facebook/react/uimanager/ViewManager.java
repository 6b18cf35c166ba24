// Stand-in for React Native's Java bridge (com.facebook.react): its JavaScript runtime can't run on the JVM.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext ctx);

    public T createView(ThemedReactContext ctx) {
        return createViewInstance(ctx);
    }

    /** Sets a prop as JavaScript would: calls the public @ReactProp(name = propName) method. */
    public void updateProperty(T view, String propName, Object value) {
        Method setter = findSetter(propName);
        if (setter == null) {
            // An unknown prop throws here, while React Native skips a prop that has no setter.
            throw new IllegalArgumentException("Unknown prop '" + propName + "' for " + getName());
        }
        Object arg = convert(value, setter.getParameterTypes()[1]);
        try {
            setter.setAccessible(true);
            setter.invoke(this, view, arg);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private Method findSetter(String propName) {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                ReactProp prop = m.getAnnotation(ReactProp.class);
                if (prop != null && prop.name().equals(propName)
                        && Modifier.isPublic(m.getModifiers())
                        && m.getParameterTypes().length == 2) {
                    return m;
                }
            }
        }
        return null;
    }

    /** JavaScript numbers arrive as doubles; fit them to the setter's number type. */
    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(n.intValue());
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(n.floatValue());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(n.doubleValue());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(n.longValue());
        }
        return value;
    }
}
