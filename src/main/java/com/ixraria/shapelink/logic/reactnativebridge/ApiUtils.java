/*
 * Exposes OAuth token storage, build constants and logout to React Native JavaScript. Tokens and
 * their expiry live in the private "api" SharedPreferences, and a static flag marks a token
 * refresh in progress. The token getters wait on that flag before reading, so a reader does not
 * get a token while a refresh is underway. JavaScript raises the flag through setRefreshingToken.
 * Any wait clears the flag, either when it drops or after a five second limit.
 */
package com.ixraria.shapelink.logic.reactnativebridge;

import android.app.Activity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ixraria.shapelink.logic.service.ShapeLinkManager;
import com.ixraria.shapelink.logic.service.ShapeLinkService;
import com.ixraria.shapelink.ui.util.Utilities;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class ApiUtils extends ReactContextBaseJavaModule {

    private ReactApplicationContext mContext;
    private static final String STORAGE_NAME = "api";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String OAUTH_TOKEN = "token";
    private static final String EXPIRES = "token_expires";

    /**
     * Static, so every module instance and the static helpers share one flag.
     */
    private static boolean mRefreshingToken = false;

    public ApiUtils(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    public String getName() {
        return "ApiUtils";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("buildNumber", 309);
        constants.put("appFlavour", "boxconnect");
        return constants;
    }

    @ReactMethod
    public void getOauthToken(Promise promise) {
        // Blocks the calling thread until a refresh ends or times out, then resolves with the
        // stored token, or null if none is stored.
        waitForTokenRefresh();
        promise.resolve(this.mContext.getSharedPreferences(STORAGE_NAME, Activity.MODE_PRIVATE).getString(OAUTH_TOKEN, null));
    }

    @ReactMethod
    public void getRefreshToken(Promise promise) {
        waitForTokenRefresh();
        promise.resolve(this.mContext.getSharedPreferences(STORAGE_NAME, Activity.MODE_PRIVATE).getString(REFRESH_TOKEN, null));
    }

    @ReactMethod
    public void clearOldTokenStorage() {
        // Resetting the expiry to 0 means any later positive expiry passes the freshness check in
        // putOauthTokens.
        this.mContext.getSharedPreferences(STORAGE_NAME, Activity.MODE_PRIVATE).edit()
                .putString(OAUTH_TOKEN, null)
                .putString(REFRESH_TOKEN, null)
                .putLong(EXPIRES, 0)
                .commit();
    }

    @ReactMethod
    public void putOauthTokens(final String oauthToken,
                        final String refreshToken,
                        double expiresUnix,
                        final Promise promise) {
        // Without an expiry, assume the token is valid for two hours
        if(expiresUnix == 0) {
            // The default is in milliseconds: a call at 1,000,000 stores 1,000,000 + 7,200,000 =
            // 8,200,000.
            expiresUnix = System.currentTimeMillis() + 7200 * 1000;
        }

        // Only store tokens that expire later than the ones already stored
        if(expiresUnix > this.mContext.getSharedPreferences(STORAGE_NAME,
                Activity.MODE_PRIVATE).getLong(EXPIRES, 0)) {
            // For example, with 8,200,000 stored, an expiry of 8,000,000 is ignored and 9,000,000
            // replaces all three values.
            this.mContext.getSharedPreferences(STORAGE_NAME, Activity.MODE_PRIVATE).edit()
                    .putString(OAUTH_TOKEN, oauthToken)
                    .putString(REFRESH_TOKEN, refreshToken)
                    .putLong(EXPIRES, (long) expiresUnix)
                    .commit();
        }
        // Runs even when the tokens were not stored.
        Utilities.loadPreferences(ShapeLinkManager.latest, "me", this.mContext.getCurrentActivity());
        promise.resolve(null);
    }

    @ReactMethod
    public void logOut() {
        if (ShapeLinkManager.latest != null) {
            ShapeLinkManager.latest.logoutAndGotoLogin();
        } else {
            // With no manager to do the logout, the user's session keys are cleared directly in
            // the service preferences.
            ShapeLinkService.getPreferences().edit()
                    .putString("username", null)
                    .putString("token", null)
                    .putString("user_id", null)
                    .commit();
        }
    }

    @ReactMethod
    public void waitForTokenRefresh(Promise promise) {
        // Read before waiting, because the wait clears the flag. This resolves true only if a
        // refresh was in progress when called.
        final boolean refreshing = mRefreshingToken;
        waitForTokenRefresh();
        promise.resolve(refreshing);
    }

    public static void waitForTokenRefresh() {
        int timeOut = 0;
        // Polls every 200 ms for at most 25 rounds (5000 ms).
        while(mRefreshingToken && 5000 > timeOut) {
            timeOut += 200;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
        // Cleared even after a timeout, so later callers do not wait on a refresh that never
        // finished.
        mRefreshingToken = false;
    }

    @ReactMethod
    public static void setRefreshingToken(boolean refreshingToken) {
        ApiUtils.mRefreshingToken = refreshingToken;
    }
    
    public static boolean isRefreshingToken() {
        return mRefreshingToken;
    }
}
