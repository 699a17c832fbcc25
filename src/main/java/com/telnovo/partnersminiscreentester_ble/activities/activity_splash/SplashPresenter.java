/*
 * Resolves which company the app runs as and loads that company's translations before the splash
 * may continue. A Firebase dynamic link carrying companyID and phoneID comes first. Without one,
 * company data is fetched from the backend, then the id saved in preferences is used, then a
 * hard-coded default. A non-empty phoneID first triggers a companion registration whose outcome
 * does not change the next step. On the link paths a non-null company id is stored before
 * translations are requested. Each network step keeps its subscription in the single inherited
 * disposable field, so only the latest request can be cancelled.
 */
package com.telnovo.partnersminiscreentester_ble.activities.activity_splash;

import android.net.Uri;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.telnovo.partnersminiscreentester_ble.App;
import com.telnovo.partnersminiscreentester_ble.contracts.BasePresenter;
import com.telnovo.partnersminiscreentester_ble.models.LinkModel;
import com.telnovo.partnersminiscreentester_ble.models.TranslationModel;
import com.telnovo.partnersminiscreentester_ble.utilities.LoggingHelper;
import com.telnovo.partnersminiscreentester_ble.utilities.NetworkUtils;
import com.telnovo.partnersminiscreentester_ble.utilities.prefs.PrefsHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

public class SplashPresenter extends BasePresenter<SplashView> {

    public SplashPresenter(SplashView view) {
        super(view);
    }

    /**
     * && binds tighter than ||, so the first group is evaluated as one unit. That group implies
     * the second, so for a non-null model the result depends only on a non-empty company id.
     */
    private boolean isValidLink(LinkModel linkModel) {
        return  linkModel != null &&
                linkModel.getExtraData() != null &&
                linkModel.getExtraData().getCompanyId() != null &&
                linkModel.getExtraData().getCompanyId().length() > 0 &&
                linkModel.getExtraData().getHash() != null &&
                linkModel.getExtraData().getHash().length() > 0 &&
                linkModel.getExtraData().getPhoneID() != null &&
                linkModel.getExtraData().getPhoneID().length() > 0


                || linkModel.getExtraData() != null &&
                linkModel.getExtraData().getCompanyId() != null &&
                !linkModel.getExtraData().getCompanyId().isEmpty()
                //a company id alone is also accepted
                ;
    }
    /**
     * A valid model goes through registerCompanion, which stores its company id. Anything else
     * falls back to the saved or default company.
     */
    private void handleLink(LinkModel companyLinkModel) {
        if (isValidLink(companyLinkModel)) {
            String urlCompanyId = companyLinkModel.getExtraData().getCompanyId();
            String urlPhoneId = companyLinkModel.getExtraData().getPhoneID();
            String url = buildCompanyLink(urlCompanyId, urlPhoneId, companyLinkModel.getExtraData().getHash());
            App.getInstance().trackScreen(url);
            registerCompanion(urlPhoneId, urlCompanyId);
        } else {
            loadSavedCompany();
        }
    }

    /**
     * Requires a saved id that is present, non-null and non-empty. An empty saved value counts as
     * missing and leads to the default company.
     */
    private void loadSavedCompany() {
        //load saved company id or use default
        if (PrefsHelper.contains("companyID") && PrefsHelper.getString("companyID") != null && !PrefsHelper.getString("companyID").isEmpty()) {
            requestTranslation(PrefsHelper.getString("companyID"));
        } else {
            requestDefaultCompany();
        }

    }

    private String getLanguageCode() {
        String lCode = Locale.getDefault().getLanguage();
        // Example: a Hebrew device locale may report the legacy code "iw", which is sent as "he",
        // while "en" passes through unchanged.
        lCode = lCode.equals("iw") ? "he" : lCode; //set hebrew iso 639-1
        return lCode;
    }

    /**
     * Fallback company, with one retry, used when no link, backend data or saved id supplies a
     * company.
     */
    private void requestDefaultCompany() {
        String companyId = "551";
        boolean retryOnError = true;

        requestTranslationWithRetry(companyId, retryOnError);
    }

    /**
     * With retry true, an error triggers exactly one more fetch with retry false, and a second
     * error falls back to the saved or default company. Success goes to handleLink, which
     * validates the model.
     */
    public void fetchLink(boolean retry) {
        //refresh the link and fetch the translation only if the link contains correct data.
        disposable = App.getInstance().getComponent().getCompanyData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    LoggingHelper.e("IGK", "onSucces: " + String.valueOf(model));
                    handleLink(model);
                }, throwable -> {
                    //retry once, then load and apply the last loaded company:
                    if (retry) {
                        fetchLink(false);
                    } else {
                        loadSavedCompany();
                        LoggingHelper.e("IGK", " onLinkipCheck onError: " + throwable.getMessage() + " ");
                    }

                });
    }

    /**
     * check internet status
     */
    public void proceed() {

        //checkInternet
        if (isConnected()) {
            // The view answers by showing the loader and fetching the dynamic link, which
            // re-enters at onDynamicLinkReceived or onDynamicLinkFailure.
            getView().restartLinkFetch();
        } else {
            getView().showNoInternetDialog();
        }
    }

    public boolean isConnected() {
        return NetworkUtils.isOnline()
                ||
                NetworkUtils.isMobileDataAvailable();
    }


    /**
     * send registration started
     */
    private void registerCompanion(String phoneId, String companyId) {

        // Registration success and error both continue to storeCompanyAndFetch, so a failed
        // registration does not block startup.
        if (phoneId != null && phoneId.length() > 0) {
            disposable = App.getInstance().getComponent().fetchUserId(phoneId, "companion")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(registerCompanionResponse -> {
                        LoggingHelper.d("IGK", "Success sending registering started companion!");
                        storeCompanyAndFetch(companyId);
                    }, error -> {
                        LoggingHelper.d("IGK", "Error sending registreation started companion: " + error.getMessage());
                        storeCompanyAndFetch(companyId);
                    });
        } else {
            storeCompanyAndFetch(companyId);
        }


    }

    public void onDynamicLinkReceived(PendingDynamicLinkData pendingDynamicLinkData) {

        // Get deep link from result (may be null if no link is found)
        Uri deepLink = null;
        if (pendingDynamicLinkData != null) {
            deepLink = pendingDynamicLinkData.getLink();
        }

        // Query parameters may be absent. A missing phoneID skips registration, and a missing
        // companyID falls back to the saved company in storeCompanyAndFetch.
        if (deepLink != null) {

            String companyID = deepLink.getQueryParameter("companyID");
            String phoneID = deepLink.getQueryParameter("phoneID");

            registerCompanion(phoneID, companyID);
        } else {
            LoggingHelper.w("IGK","pendingDynamicLinkData: null");
            fetchLink(true);
        }
    }

    private void storeCompanyAndFetch(String companyId) {
        // Only null is diverted, so an empty id is saved and requested as is. That saved value
        // later counts as missing in loadSavedCompany.
        if (companyId != null) {
            PrefsHelper.put("companyID", companyId);
            requestTranslation(companyId);
        } else {
            LoggingHelper.w("IGK","companyID: NULL");
            loadSavedCompany();
        }
    }

    public void onDynamicLinkFailure(Exception e) {
        LoggingHelper.d("IGK","getDynamicLink:onFailure", e);
        fetchLink(true);
    }

    private void requestTranslation(String companyId) {
        requestTranslationWithRetry(companyId, true);
    }

    private void requestTranslationWithRetry(String companyId, boolean retryOnError) {
        String lCode = getLanguageCode();

        // Example: with retryOnError true, a first failure calls back with false, and a second
        // failure shows the login error. An empty result or a null first translation counts as a
        // failure.
        disposable = App.getInstance().getComponent().translate(companyId, "companion", lCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(languages -> {

                            if (languages != null &&
                                    languages.getTranslations() != null &&
                                    languages.getTranslations().size() > 0 &&
                                    languages.getTranslations().get(0) != null) {

                                // Translations that are already loaded are kept, while the session
                                // company id and the ready callback run in either case.
                                if (!App.getInstance().isTranslationsLoaded()) {
                                    App.getInstance().setTranslations((TranslationModel) null);
                                    App.getInstance().setTranslations(languages.getTranslations().get(0));
                                }
                                App.getInstance().getSession().setCompanyId(companyId);
                                getView().onReadyToProceed();
                            } else {
                                handleTranslationFailure(companyId, retryOnError);
                            }
                        },
                        error -> {
                            handleTranslationFailure(companyId, retryOnError);
                        });
    }

    private static String buildCompanyLink(String companyId, String phoneId, String hash) {
        return null;
    }

    private void handleTranslationFailure(String companyId, boolean retryOnError) {
        if (retryOnError) {
            //retry
            requestTranslationWithRetry(companyId, false);
        } else {
            getView().showLoginError();
        }
    }
}
