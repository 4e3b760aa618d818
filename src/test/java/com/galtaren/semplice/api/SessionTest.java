/*
 * Checks how API calls keep the session alive: an expired access token is refreshed and the call
 * retried, a missing network shows a toast, and a refused refresh sends the user back to Auth with
 * the token cleared. Tokens are read from the default preferences and expired in the back end by
 * their stored values.
 */
package com.galtaren.semplice.api;

import static com.galtaren.semplice.AccountSteps.online;
import static com.galtaren.semplice.AccountSteps.pref;
import static com.galtaren.semplice.AccountSteps.screenName;
import static com.galtaren.semplice.AccountSteps.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galtaren.semplice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import device.Phone;

/** Job 21: session upkeep in APIAsyncTask (refresh on 401, refused refresh, offline). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallRetried() {
        Phone phone = signedIn("mario.rossi@example.com", "Tigli2024");
        String access = pref("accessToken"), refresh = pref("refreshToken");
        // Only the access token is expired, so opening the profile must refresh and then repeat
        // the call; the username showing proves the retry worked, and both stored tokens must have
        // changed.
        Backend.expireAccessToken(access);

        phone.step("tap flActionItem");
        assertEquals("ProfileActivity", screenName(phone));
        assertEquals("mario.rossi@example.com", ((TextView) phone.view("tvUsername")).getText().toString());
        assertFalse(pref("accessToken").isEmpty());
        assertNotEquals(access, pref("accessToken"));
        assertNotEquals(refresh, pref("refreshToken"));
    }

    @Test
    public void offlineToastsAndARefusedRefreshEndsTheSession() {
        Phone phone = signedIn("mario.rossi@example.com", "Tigli2024");
        online(false);
        String screen = phone.step("tap flActionItem");
        assertTrue(screen, screen.contains("toast: " + phone.activity().getString(R.string.no_internet_connection)));
        phone.step("back");

        online(true);
        Backend.expireAccessToken(pref("accessToken"));
        Backend.expireRefreshToken(pref("refreshToken"));
        // With both tokens expired the refresh is refused, which must leave Auth as the only
        // activity and an empty accessToken.
        phone.step("tap flActionItem");
        assertEquals("AuthActivity", screenName(phone));
        assertEquals(1, phone.activities().size());
        assertEquals("", pref("accessToken"));
    }
}
