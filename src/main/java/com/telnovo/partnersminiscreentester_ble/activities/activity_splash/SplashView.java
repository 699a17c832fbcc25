/*
 * Callbacks SplashPresenter uses to drive the splash: ready, login error, no internet and restart
 * link fetch.
 */
package com.telnovo.partnersminiscreentester_ble.activities.activity_splash;

import com.telnovo.partnersminiscreentester_ble.contracts.BaseView;

public interface SplashView extends BaseView {


    void showLoginError();

    void onReadyToProceed();

    void showNoInternetDialog();

    void restartLinkFetch();
}
