/*
 * Base view contract: each view must create its presenter in initPresenter.
 */
package com.telnovo.partnersminiscreentester_ble.contracts;

public interface BaseView {
    void initPresenter();
}
