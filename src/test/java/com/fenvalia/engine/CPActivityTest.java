/*
 * Starts CPActivity through Robolectric's full lifecycle. It checks that the first child of the
 * content view is the latest CPView, that sound exists, and that the billing service's base
 * context is the activity itself.
 */
package com.fenvalia.engine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CPActivityTest {
	@Test
	public void startShowsTheEngineViewWithSoundAndBilling() {
		CPActivity activity = Robolectric.buildActivity(CPActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(CPView.instance, content.getChildAt(0));
		assertNotNull(activity.sound);
		assertSame(activity, activity.billingService.getBaseContext());
	}
}
