// Stand-in for React Native's Java bridge (com.facebook.react): its JavaScript runtime can't run on the JVM.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/** Creates the React context and the packages' native modules and view managers. */
public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentContext;
    private List<ViewManager> viewManagers = new ArrayList<ViewManager>();

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages == null ? new ArrayList<ReactPackage>() : new ArrayList<ReactPackage>(packages);
    }

    /**
     * Unlike React Native, this stand-in does the work synchronously on the caller's thread:
     * there is no JavaScript to load.
     */
    public synchronized void createReactContextInBackground() {
        if (currentContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<NativeModule> modules = new ArrayList<NativeModule>();
        List<ViewManager> managers = new ArrayList<ViewManager>();
        for (ReactPackage reactPackage : packages) {
            List<NativeModule> m = reactPackage.createNativeModules(context);
            if (m != null) {
                modules.addAll(m);
            }
            List<ViewManager> v = reactPackage.createViewManagers(context);
            if (v != null) {
                managers.addAll(v);
            }
        }
        context.setNativeModules(modules);
        viewManagers = managers;
        currentContext = context;
    }

    public synchronized ReactContext getCurrentReactContext() {
        return currentContext;
    }

    public synchronized List<ViewManager> getOrCreateViewManagers(ReactApplicationContext ctx) {
        if (currentContext == null) {
            createReactContextInBackground();
        }
        return new ArrayList<ViewManager>(viewManagers);
    }

    public synchronized void onHostResume(Activity activity) {
        if (currentContext != null) {
            currentContext.setCurrentActivity(activity);
        }
    }

    public synchronized void onHostPause() {
        // Nothing runs in the background here, so there is nothing to pause.
    }

    public synchronized void onHostDestroy() {
        if (currentContext != null) {
            currentContext.setCurrentActivity(null);
        }
    }
}
