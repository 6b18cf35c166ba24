// Stand-in for React Native's Java bridge (com.facebook.react): its JavaScript runtime can't run on the JVM.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Context handed to native modules. Calls made on JavaScript modules are not
 * sent anywhere: they are recorded so tests can read them.
 */
public class ReactContext extends ContextWrapper {

    /** One call made from Java to a JavaScript module. */
    public static class JSCall {
        public final String module;
        public final String method;
        public final Object[] args;

        public JSCall(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? new Object[0] : args;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(method).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(args[i] == null ? "" : String.valueOf(args[i]));
            }
            return sb.append(')').toString();
        }
    }

    /** State shared between a ReactApplicationContext and the contexts derived from it. */
    private static class SharedState {
        final List<JSCall> jsCalls = new ArrayList<JSCall>();
        List<NativeModule> nativeModules = Collections.emptyList();
        Activity currentActivity;
    }

    private final SharedState state;

    public ReactContext(Context base) {
        super(base);
        this.state = new SharedState();
    }

    /** Makes a context that shares the JS calls, modules and activity of {@code shareWith}. */
    protected ReactContext(Context base, ReactContext shareWith) {
        super(base);
        this.state = shareWith.state;
    }

    public <T extends JavaScriptModule> T getJSModule(final Class<T> cls) {
        final String moduleName = cls.getSimpleName();
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    String name = method.getName();
                    if (name.equals("equals")) {
                        return Boolean.valueOf(proxy == args[0]);
                    } else if (name.equals("hashCode")) {
                        return Integer.valueOf(System.identityHashCode(proxy));
                    }
                    return "JSModule proxy for " + moduleName;
                }
                Object[] copy = args == null ? new Object[0] : args.clone();
                synchronized (state) {
                    state.jsCalls.add(new JSCall(moduleName, method.getName(), copy));
                    state.notifyAll();
                }
                return null;
            }
        };
        return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] {cls}, handler));
    }

    public List<JSCall> getJSCalls() {
        synchronized (state) {
            return new ArrayList<JSCall>(state.jsCalls);
        }
    }

    /**
     * Returns the first recorded call named {@code method} whose first argument equals
     * {@code firstArg}, waiting up to {@code timeoutMs} for it to appear; null if it doesn't.
     */
    public JSCall waitForJSCall(String method, Object firstArg, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (state) {
            while (true) {
                for (JSCall call : state.jsCalls) {
                    if (call.method.equals(method) && call.args.length > 0
                            && (firstArg == null ? call.args[0] == null : firstArg.equals(call.args[0]))) {
                        return call;
                    }
                }
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return null;
                }
                try {
                    state.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    public void setCurrentActivity(Activity activity) {
        synchronized (state) {
            state.currentActivity = activity;
        }
    }

    public Activity getCurrentActivity() {
        synchronized (state) {
            return state.currentActivity;
        }
    }

    public void setNativeModules(List<NativeModule> modules) {
        synchronized (state) {
            state.nativeModules = modules == null
                    ? Collections.<NativeModule>emptyList()
                    : Collections.unmodifiableList(new ArrayList<NativeModule>(modules));
        }
    }

    /**
     * Looks only in the list given to setNativeModules, trying an exact class before any subclass.
     * It returns null when nothing matches or no list was set. React Native's ReactContext goes
     * through its catalyst instance and raises an error when there is none.
     */
    public <T extends NativeModule> T getNativeModule(Class<T> cls) {
        List<NativeModule> modules;
        synchronized (state) {
            modules = state.nativeModules;
        }
        for (NativeModule module : modules) {
            if (module.getClass() == cls) {
                return cls.cast(module);
            }
        }
        for (NativeModule module : modules) {
            if (cls.isInstance(module)) {
                return cls.cast(module);
            }
        }
        return null;
    }

    public NativeModule getNativeModule(String name) {
        List<NativeModule> modules;
        synchronized (state) {
            modules = state.nativeModules;
        }
        for (NativeModule module : modules) {
            if (name.equals(module.getName())) {
                return module;
            }
        }
        return null;
    }
}
