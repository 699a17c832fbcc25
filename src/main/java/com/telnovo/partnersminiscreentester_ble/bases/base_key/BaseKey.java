package com.telnovo.partnersminiscreentester_ble.bases.base_key;

import android.os.Bundle;
import android.os.Parcelable;

import com.telnovo.partnersminiscreentester_ble.fragments.BaseFragment;

/**
 * A Parcelable navigation key. Each subclass must provide a Parcelable CREATOR so the key can be
 * rebuilt from fragment arguments.
 */
public abstract class BaseKey implements Parcelable {

    // string form of this key, by default its toString()
    public String toKeyString() {
        return toString();
    }

    /**
     * @return the screen for this key
     */
    protected abstract BaseFragment newFragment();

    /**
     * Final, so every fragment receives its key under "KEY".
     */
    public final BaseFragment createFragment() {
        final BaseFragment fragment = newFragment();

        /*
         * push the key in the fragment arguments
         */
        Bundle arguments = fragment.getArguments();
        // Any arguments set by newFragment are kept and the key is added alongside them.
        if(arguments == null)
            arguments = new Bundle();
        arguments.putParcelable("KEY", this);
        fragment.setArguments(arguments);
        return fragment;
    }

}
