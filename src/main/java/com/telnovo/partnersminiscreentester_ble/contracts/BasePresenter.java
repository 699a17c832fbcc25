package com.telnovo.partnersminiscreentester_ble.contracts;

import com.telnovo.partnersminiscreentester_ble.App;
import com.telnovo.partnersminiscreentester_ble.models.TranslationModel;

import io.reactivex.disposables.Disposable;

/**
 * Base for presenters. Holds the view and the Rx subscription of the request in flight. Subclasses
 * assign disposable on each request, so it always refers to the latest chain only.
 */
public abstract class BasePresenter<V extends BaseView> {
    protected V view;
    /*
     *Rx 2 object to handle async calls
     */
    protected Disposable disposable;

    public BasePresenter(V view) {
        App.getInstance();
        this.view = view;
    }

    /**
     * dispose the Rx2 object if it is still active
     */
    public void dispose() {
        // Safe to call repeatedly or before any request; an already disposed chain is left alone.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * get rx2 object
     */
    public Disposable getDisposable()
    {
        return disposable;
    }

    /**
     * return translation
     */
    public TranslationModel getTranslationModel()
    {
        // App-wide translations, shared by every presenter rather than kept per screen.
        return App.getInstance().getTranslations();
    }
    /**
     * get view
     */
    public V getView() {
        return view;
    }
}
