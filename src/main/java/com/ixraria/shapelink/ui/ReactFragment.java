/*
 * Base fragment that shows a React Native screen: every subclass names a component, and all of
 * them share one static ReactInstanceManager that loads the bundled JS app with a fixed set of
 * native packages. onAttach stores the host activity and rebuilds that manager, onCreateView
 * returns a full-size root view, and onActivityCreated starts the JS app on it with the component
 * name as a prop. Lifecycle, result and back events are forwarded to the manager, and back presses
 * the JS side leaves unhandled return to TwiikMainActivity through a static handler.
 */
package com.ixraria.shapelink.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.BV.LinearGradient.LinearGradientPackage;
import com.bugsnag.BugsnagReactNative;
import com.bugsnag.android.Bugsnag;
import com.corbt.keepawake.KCKeepAwakePackage;
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage;
import com.dooboolab.RNIap.RNIapPackage;
import com.dylanvann.fastimage.FastImageViewPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModuleCallExceptionHandler;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;
import com.horcrux.svg.SvgPackage;
import com.imagepicker.ImagePickerPackage;
import com.ixraria.shapelink.logic.reactnativebridge.NavigationUtils;
import com.ixraria.shapelink.logic.reactnativebridge.TwiikReactPackage;
import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkFragment;
import com.ixraria.shapelink.ui.util.Log;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.zmxv.RNSound.RNSoundPackage;

import fr.greweb.reactnativeviewshot.RNViewShotPackage;

abstract public class ReactFragment extends ShapeLinkFragment {
    private static final String TWIIK_RN = "Twiik";
    public  static final String HOME = "popToHome";
    public  static final String SHOP = "popToShop";
    public static final String SOCIAL = "popToSocial";


    /**
     * Native module call exceptions end here instead of propagating: each one is logged, sent to
     * Bugsnag and followed by clearing the NavigationUtils state.
     */
    private static class ExceptionsHandler implements NativeModuleCallExceptionHandler {

        @Override
        public void handleException(Exception e) {
            Log.exception(e, "Caught exception in ReactFragment");
            Bugsnag.notify(e);
            NavigationUtils.clearState();
        }

    }

    /**
     * Shared by every ReactFragment instance and rebuilt on each onAttach;
     * getCurrentReactInstanceManager builds it only when it is still null.
     */
    private static ReactInstanceManager sReactInstanceManager;
    protected abstract String getComponentName();

    private ReactRootView mReactRootView;

    /**
     * Activity of the fragment that attached last, used by the static back handler and by the
     * lifecycle forwards.
     */
    private static ShapeLinkActivity mActivity;

    /**
     * React calls this when the JS side does not handle a back press; only a TwiikMainActivity
     * host then runs its default back behaviour, and any other host ignores it.
     */
    private static DefaultHardwareBackBtnHandler sBackButtonHandler = new DefaultHardwareBackBtnHandler() {
        @Override
        public void invokeDefaultOnBackPressed() {
            if (mActivity != null) {
                if (mActivity instanceof TwiikMainActivity) {
                    ((TwiikMainActivity) mActivity).invokeSuperOnBackPressed();
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a ShapeLinkActivity, and it is stored first because the root view and
        // the manager below are both built from it.
        mActivity = (ShapeLinkActivity) getActivity();
        mReactRootView = new ReactRootView(mActivity);

        // Runs on every attach and replaces the shared manager, so lifecycle forwards from any
        // fragment afterwards go to the newest instance.
        buildReactInstanceManager(mActivity.getApplication());
    }

    /**
     * Loads the JS from the packaged bundle asset with developer support off, registers the native
     * packages the JS app can call, starts in the RESUMED state, and wires in the static back
     * handler and ExceptionsHandler.
     */
    private static void buildReactInstanceManager(Application context) {
        sReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(context)
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("index")
                .addPackage(new MainReactPackage())
                .addPackage(new TwiikReactPackage())
                .addPackage(new LinearGradientPackage())
                .addPackage(new RNI18nPackage())
                .addPackage(new RNCWebViewPackage())

                .addPackage(new KCKeepAwakePackage())
                .addPackage(new FastImageViewPackage())
                .addPackage(new SvgPackage())
                .addPackage(new RNViewShotPackage())
                .addPackage(new RNIapPackage())
                .addPackage(new ImagePickerPackage())
                .addPackage(new AsyncStoragePackage())
                .addPackage(BugsnagReactNative.getPackage())
                .addPackage(new RNSoundPackage())
                .addPackage(new ReactNativePushNotificationPackage())
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .setDefaultHardwareBackBtnHandler(sBackButtonHandler)
                .setNativeModuleCallExceptionHandler(new ExceptionsHandler())
                .build();
    }

    /**
     * Returns the root view made in onAttach, sized to fill its container; it stays empty until
     * onActivityCreated starts the app on it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
        mReactRootView.setLayoutParams(params);
        return mReactRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // React gets the result first, so native modules that launched another activity see what
        // it returned.
        sReactInstanceManager.onActivityResult(mActivity, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showDebugMenu() {
        sReactInstanceManager.showDevOptionsDialog();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every subclass starts the same JS module, TWIIK_RN; only the startComponent prop, taken
        // from getComponentName, differs between them.
        Bundle props = new Bundle();
        props.putString("startComponent", getComponentName());
        // Posting to the root view delays the start until the view runs its queued work, after
        // this callback has returned.
        mReactRootView.post(new Runnable() {
            @Override
            public void run() {
                mReactRootView.startReactApplication(sReactInstanceManager, TWIIK_RN, props);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause, resume and destroy are forwarded with the stored activity; the null checks skip
        // forwarding when no manager has been built.
        if (sReactInstanceManager != null) {
            sReactInstanceManager.onHostPause(mActivity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (sReactInstanceManager != null) {
            // Passing sBackButtonHandler again on resume keeps unhandled back presses routed to
            // the host activity.
            sReactInstanceManager.onHostResume(mActivity, sBackButtonHandler);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (sReactInstanceManager != null) {
            sReactInstanceManager.onHostDestroy(mActivity);
        }
        if (mReactRootView != null) {
            // Unmounting detaches the JS app from this root view; the shared manager itself stays
            // in place.
            mReactRootView.unmountReactApplication();
        }
    }


    /**
     * Always reports the press as handled: the manager hands it to JS, and presses JS leaves
     * unhandled come back through sBackButtonHandler.
     */
    public boolean onBack() {
        sReactInstanceManager.onBackPressed();
        return true;
    }

    /**
     * Lets code outside a fragment reach the manager, building it from the given Application only
     * if none exists yet.
     */
    public static ReactInstanceManager getCurrentReactInstanceManager(Application context) {
        if (sReactInstanceManager == null) {
            buildReactInstanceManager(context);
        }

        return sReactInstanceManager;
    }

}
