/*
 * Application subclass that exposes itself through static accessors and holds app-wide state:
 * Firebase Analytics, a lazily built ApiService, a per-launch AuditLogger keyed by a random
 * session id, and the current translations. The static accessors return null until onCreate has
 * run. Translations are set from outside and read back with a fallback.
 */
package com.telnovo.partnersminiscreentester_ble;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.wrappers.InstantApps;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telnovo.partnersminiscreentester_ble.models.TranslationModel;
import com.telnovo.partnersminiscreentester_ble.utilities.AuditLogger;
import com.telnovo.partnersminiscreentester_ble.utilities.LoggingHelper;
import com.telnovo.partnersminiscreentester_ble.utilities.api.ApiClient;
import com.telnovo.partnersminiscreentester_ble.utilities.api.ApiService;

import java.util.UUID;

public class App extends Application {

    private String sessionId;

    private static FirebaseAnalytics analytics;

    public static boolean analyticsDisabled;

    /**
     * Logging events to Firebase.
     *
     * @param event  Event text name
     * @param bundle Event params
     */
    public static void logEvent(String event, Bundle bundle) {
        // Drops the event while analytics is not yet initialized or while analyticsDisabled is
        // set.
        if (null != analytics && !App.analyticsDisabled) {
            analytics.logEvent(event, bundle);
        }
    }

    /**
     * Instance
     */
    private static App instance;

    public static App instance() {
        return getInstance();
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Returns the same object as getInstance, typed as Context; null before onCreate.
     */
    public static Context getContext() {
        return instance;
    }

    private ApiService component;


    /**
     * Initializing Firebase Analytics
     */
    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        // Firebase takes this value in milliseconds.
        analytics.setSessionTimeoutDuration(500);
        if (InstantApps.isInstantApp(this)) {
            analytics.setUserProperty("app_type", "instant");
        } else {
            analytics.setUserProperty("app_type", "installed");
        }
    }

    public void trackScreen(String screenName) {
    }

    private AuditLogger session;

    public AuditLogger getSession() {
        return session;
    }

    private boolean translationsLoaded;

    public boolean isTranslationsLoaded() {
        return translationsLoaded;
    }

    /**
     * translationsLoaded turns true only on a read that finds a model, not when setTranslations is
     * called. With no model set, each call logs an error and returns a new empty TranslationModel,
     * so callers never receive null.
     */
    public TranslationModel getTranslations() {
        if (null != translations) {
            translationsLoaded = true;
            return translations;
        } else {
            LoggingHelper.e("IGK", "null reference to translations occured!!!");
        }
        return new TranslationModel();
    }

    private TranslationModel translations;

    public void initComponent() {
        component = ApiClient.createApiService(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the static accessors already return this object during the rest of the
        // setup.
        instance = this;
        initAnalytics();
        getComponent();
        FirebaseApp.initializeApp(instance);
        // A random UUID with its four dashes removed, leaving 32 hex characters; each process
        // start makes a new id and a new AuditLogger.
        sessionId = UUID.randomUUID()
                .toString()
                .replace("-", "");
        session = new AuditLogger(sessionId);
    }

    public ApiService getComponent() {
        // Built on first use; onCreate calls this so the service exists early, while initComponent
        // replaces it unconditionally.
        if (component == null) {
            component = ApiClient.createApiService(this);
        }
        return component;
    }

    public void setTranslations(TranslationModel translations) {
        this.translations = translations;
    }

}
