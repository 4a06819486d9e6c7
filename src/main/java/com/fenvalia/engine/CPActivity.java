/*
 * Builds the engine screen. onCreate shows a new CPView, makes CPSound from the app's assets and
 * initializes a CPBillingService with this activity. onDestroy disconnects that service before the
 * activity itself is torn down.
 */
package com.fenvalia.engine;

import android.app.Activity;
import android.os.Bundle;

public class CPActivity extends Activity {
	CPSound sound;
	CPBillingService billingService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new CPView(this));
		sound = new CPSound(getAssets());
		billingService = new CPBillingService();
		billingService.initialize(this);
	}

	@Override
	protected void onDestroy() {
		billingService.disconnect();
		super.onDestroy();
	}
}
