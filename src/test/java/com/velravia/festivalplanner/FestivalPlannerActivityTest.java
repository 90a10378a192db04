package com.velravia.festivalplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FestivalPlannerActivityTest {

	@Test
	public void launcherOpensLoginScreen() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.velravia.festivalplanner");
		assertEquals(FestivalPlannerActivity.class.getName(), launch.getComponent().getClassName());
		FestivalPlannerActivity activity = Robolectric.buildActivity(FestivalPlannerActivity.class, launch).setup().get();
		assertNotNull((EditText) activity.findViewById(R.id.usernameTextField));
		assertNotNull((EditText) activity.findViewById(R.id.passwordTextField));
		for (int id : new int[] {R.id.loginButton, R.id.registerButton, R.id.facebookButton, R.id.rememberMeButtonOverlay}) {
			assertNotNull((ImageButton) activity.findViewById(id));
		}
	}
}
