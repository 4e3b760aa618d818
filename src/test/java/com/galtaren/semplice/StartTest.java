/*
 * Checks where SplashActivity sends the user depending on the stored tokens, and what the
 * install-referrer receiver stores. Each routing check builds a fresh SplashActivity, advances the
 * main looper past its delay, then reads the activity it started. Preferences written earlier in a
 * test carry over to the next splashGoesTo call in that test, so the order of the edits matters.
 */
package com.galtaren.semplice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.galtaren.semplice.auth.AuthActivity;
import com.galtaren.semplice.building.BuildingsActivity;
import com.galtaren.semplice.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 1 (Splash routing) and the install referrer of job 9. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String splashGoesTo() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper by 2000 ms runs what the splash posted for that span; if
        // nothing was started by then, getNextStartedActivity returns null and getComponent
        // throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensAuthWithoutTokenAndBuildingsWithOne() {
        assertEquals(AuthActivity.class.getName(), splashGoesTo());

        // An empty access token counts as no token, so the splash still opens Auth.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("accessToken", "").commit();
        assertEquals(AuthActivity.class.getName(), splashGoesTo());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("accessToken", "abc").commit();
        assertEquals(BuildingsActivity.class.getName(), splashGoesTo());
    }

    @Test
    public void splashOpensBuildingsWithFacebookToken() {
        // This test stores no accessToken, so the Facebook token alone is what routes to
        // Buildings.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("facebook_profile_access_token", "fb").commit();
        assertEquals(BuildingsActivity.class.getName(), splashGoesTo());
    }

    @Test
    public void referrerStoresTheInvitationIdOnly() {
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        BroadcastReferrerReceiver receiver = new BroadcastReferrerReceiver();

        // A referrer without invitationID, and an intent with no referrer extra at all, both leave
        // the stored id null; only the invitationID value is kept, not the parameters around it.
        receiver.onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=portal"));
        assertNull(Preferences.getInvitationId(context));
        receiver.onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER"));
        assertNull(Preferences.getInvitationId(context));

        receiver.onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=portal&invitationID=" + id + "&x=1"));
        assertEquals(id, Preferences.getInvitationId(context));
    }
}
