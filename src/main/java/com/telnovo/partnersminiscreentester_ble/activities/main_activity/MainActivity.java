/*
 * Hosts the tester screen after the splash. It installs a simple-stack Navigator whose initial
 * history holds one TesterKey, and turns each state change into fragment changes in the root
 * container through StackChanger. Back presses go to the Navigator first. A debug label toggles
 * the global analytics flag and rebuilds the app component.
 */
package com.telnovo.partnersminiscreentester_ble.activities.main_activity;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telnovo.partnersminiscreentester_ble.App;
import com.telnovo.partnersminiscreentester_ble.R;
import com.telnovo.partnersminiscreentester_ble.base.BaseActivity;
import com.telnovo.partnersminiscreentester_ble.fragments.tester_fragment.tester_key.TesterKey;
import com.telnovo.partnersminiscreentester_ble.utilities.navigation.StackChanger;
import com.zhuinden.simplestack.StateChange;
import com.zhuinden.simplestack.StateChanger;
import com.zhuinden.simplestack.History;
import com.zhuinden.simplestack.navigator.Navigator;

public class MainActivity extends BaseActivity implements StateChanger,
		MainView {

	private TextView devModeText;
	private FrameLayout rootLayout;

	/**
	 * Flips the static flag, rebuilds the app component after the flip, then updates the label.
	 * For example, "isDevMode: false" becomes "isDevMode: true".
	 */
	private void initDevModeToggle() {
		devModeText.setOnClickListener(v -> {
			App.analyticsDisabled = !App.analyticsDisabled;
			App.getInstance().initComponent();
			refreshDevModeLabel();
		});
	}

	private void refreshDevModeLabel() {
		devModeText.setText("isDevMode: " + App.analyticsDisabled);
	}

	@Override
	public void initPresenter() {
		MainPresenter presenter = new MainPresenter(this);
	}

	@Override
	protected void initViews() {
		rootLayout = findViewById(R.id.root);
		devModeText = findViewById(R.id.debugDevModeTv);
	}

	/**
	 * Built in processIntentExtras before the Navigator is installed, since installing delivers
	 * the first state change to handleStateChange, which uses it.
	 */
	private StackChanger navigator;

	@Override
	protected void processIntentExtras(Bundle extras) {
		// Relies on initViews having already set rootLayout and devModeText, both of which are
		// used below.
		App.getInstance().getSession().logAppStarted();

		navigator = new StackChanger(getSupportFragmentManager(), R.id.root);

		Navigator.Installer builder = Navigator.configure();
		builder.setStateChanger(this);
		builder.install(this, rootLayout, History.single(TesterKey.create()) );

		initDevModeToggle();
		refreshDevModeLabel();
	}

	@Override
	public void onBackPressed() {
		// The Navigator handles back while its history can go back; otherwise the default
		// behaviour finishes the activity.
		if (!Navigator.onBackPressed(this)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void preOnCreate() {

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void handleStateChange(StateChange stateChange, StateChanger.Callback completionCallback) {
		// When isTopNewKeyEqualToPrevious() is true, the change completes without touching fragments.
		if (stateChange.isTopNewKeyEqualToPrevious()) {
			completionCallback.stateChangeComplete();
			return;
		}
		// The callback must be called on both paths, or the Navigator keeps this change pending
		// and queues later ones behind it.
		navigator.handleStateChange(stateChange);
		completionCallback.stateChangeComplete();
	}

	@Override
	protected void releaseResources() {

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}
}
