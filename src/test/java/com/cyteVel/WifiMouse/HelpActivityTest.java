/*
 * Robolectric tests for HelpActivity's up arrow and its email button. The email test first runs
 * with no mail app, then registers one and taps again, so the order of its two halves matters.
 */
package com.cyteVel.WifiMouse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void upArrowClosesHelp() {
		HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
		// android.R.id.home is the action bar's up arrow.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emailButtonOpensAMailChooserOrToastsWithoutOne() {
		HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
		activity.sendBtn.performClick();
		// In a fresh package manager nothing handles the mail intent, so the tap only shows the
		// toast.
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail";
		mailApp.activityInfo.name = "mail.Send";
		// The registered intent must match the activity's mail intent by action and type for the
		// mail app to be found.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
		activity.sendBtn.performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[]{"support@maker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Wifi Mouse", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
