/*
 * Key for the tester screen: create() returns the parcelable concrete key, and
 * BaseKey.createFragment calls newFragment for a fresh ScreenTesterFragment and stores this key
 * under "KEY" in its arguments.
 */
package com.telnovo.partnersminiscreentester_ble.fragments.tester_fragment.tester_key;

import com.google.auto.value.AutoValue;
import com.telnovo.partnersminiscreentester_ble.camera.ScreenTesterFragment;
import com.telnovo.partnersminiscreentester_ble.bases.base_key.BaseKey;
import com.telnovo.partnersminiscreentester_ble.fragments.BaseFragment;

@AutoValue
public abstract class TesterKey extends BaseKey {

    public static TesterKey create() {
        return new AutoValue_TesterKey();
    }

    @Override
    protected BaseFragment newFragment() {
        return new ScreenTesterFragment();
    }
}
