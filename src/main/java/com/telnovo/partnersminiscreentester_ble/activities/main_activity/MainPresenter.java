/*
 * Presenter for MainView that adds nothing beyond the inherited view and disposable handling.
 */
package com.telnovo.partnersminiscreentester_ble.activities.main_activity;

import com.telnovo.partnersminiscreentester_ble.contracts.BasePresenter;

public class MainPresenter extends BasePresenter<MainView> {


	public MainPresenter(MainView view) {
		super(view);
	}

}
