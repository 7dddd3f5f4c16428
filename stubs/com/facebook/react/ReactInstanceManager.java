// Stand-in for React Native's ReactInstanceManager, which runs the JavaScript bundle with the
// packages' native modules. Here no JavaScript runs: build() creates the one
// ReactApplicationContext and the native modules of every package, which the host (in place of
// the JavaScript side) finds with getNativeModule. The host callbacks keep the current activity
// and the back button handler as React Native does.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {

    private final ReactApplicationContext mContext;
    private final Map<Class<?>, NativeModule> mModules = new HashMap<>();
    private DefaultHardwareBackBtnHandler mBackButtonHandler;

    private ReactInstanceManager(Builder builder) {
        mContext = new ReactApplicationContext(builder.mApplication);
        for (ReactPackage reactPackage : builder.mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(mContext)) {
                mModules.put(module.getClass(), module);
            }
        }
        mBackButtonHandler = builder.mBackButtonHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        return moduleClass.cast(mModules.get(moduleClass));
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler backButtonHandler) {
        mBackButtonHandler = backButtonHandler;
        mContext.onHostResume(activity);
    }

    public void onHostPause(Activity activity) {
        mBackButtonHandler = null;
    }

    public void onHostDestroy(Activity activity) {
        if (activity == mContext.getCurrentActivity()) {
            mContext.onHostDestroy();
        }
    }

    // With no JavaScript to handle the back button, it goes straight to the default handler.
    public void onBackPressed() {
        if (mBackButtonHandler != null) {
            mBackButtonHandler.invokeDefaultOnBackPressed();
        }
    }

    // No module here listens for activity results.
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    // Developer support is off: there is no dev menu.
    public void showDevOptionsDialog() {
    }

    public static class Builder {

        private final List<ReactPackage> mPackages = new ArrayList<>();
        private Application mApplication;
        private DefaultHardwareBackBtnHandler mBackButtonHandler;

        public Builder setApplication(Application application) {
            mApplication = application;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            mPackages.add(reactPackage);
            return this;
        }

        public Builder setDefaultHardwareBackBtnHandler(DefaultHardwareBackBtnHandler handler) {
            mBackButtonHandler = handler;
            return this;
        }

        // The settings below concern the JavaScript bundle and its runtime, which are not here.
        public Builder setBundleAssetName(String bundleAssetName) {
            return this;
        }

        public Builder setJSMainModulePath(String jsMainModulePath) {
            return this;
        }

        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
            return this;
        }

        public Builder setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
            return this;
        }

        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }
}
