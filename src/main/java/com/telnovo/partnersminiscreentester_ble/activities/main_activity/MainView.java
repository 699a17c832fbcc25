/*
 * Marker contract for MainActivity that adds nothing to BaseView.
 */
package com.telnovo.partnersminiscreentester_ble.activities.main_activity;

import com.telnovo.partnersminiscreentester_ble.contracts.BaseView;

public interface MainView extends BaseView {

}
