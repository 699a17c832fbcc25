/*
 * Bridges simple-stack navigation to fragments: each state change puts the new top key's fragment
 * into one container, tagged with the key's string.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.navigation;

import androidx.fragment.app.FragmentManager;

import com.telnovo.partnersminiscreentester_ble.bases.base_key.BaseKey;
import com.zhuinden.simplestack.StateChange;

/**
 * Shows the fragment of the top key in the container. The replace takes away the fragment shown
 * before it; allowing state loss lets it run from onNewIntent too, after the state was saved.
 */
public class StackChanger {

    private final FragmentManager fragmentManager;
    private final int containerId;

    public StackChanger(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public void handleStateChange(StateChange stateChange) {
        BaseKey key = stateChange.topNewKey();
        fragmentManager.beginTransaction()
                .replace(containerId, key.createFragment(), key.toKeyString())
                .commitNowAllowingStateLoss();
    }
}
