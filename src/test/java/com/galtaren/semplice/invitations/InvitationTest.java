/*
 * Checks that an invitation reaches the app through a link or the install referrer, is stored in
 * the preferences, and is consumed on the buildings screen after log-in. The link case first seeds
 * an old session. It then checks that opening the link clears the session tokens but keeps the
 * username and push token, and leaves a single auth screen. The referrer case also checks that a
 * second profile's use of the same invitation is refused and that the stored id is still cleared.
 */
package com.galtaren.semplice.invitations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtaren.semplice.AccountSteps;
import com.galtaren.semplice.auth.AuthActivity;
import com.galtaren.semplice.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Phone;

/** Job 9: an invitation link or the install referrer stores the invitation; BuildingsActivity accepts it. */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {

    /**
     * Two opaque invitation ids, each tied by the tests to the one building that it should add to
     * the list.
     */
    static final String VILLA_LE_ROSE = "a1c3e5f7-2b4d-4f60-8a9c-0e1d2c3b4a59", PALAZZO_VERDI = "5b8f0c1e-7a2d-4c59-9e41-3d6a2f8b9c10";

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Shared helper that returns the screen dump after the log-in tap, for the caller to check.
     */
    public static String logIn(Phone phone, String email, String password) {
        phone.step("type etEmail " + email);
        phone.step("type etPassword " + password);
        return phone.step("tap bLogIn");
    }

    @Test
    public void invitationLinkClearsTheSessionAndItsBuildingIsListedAfterLogIn() {
        Phone phone = AccountSteps.atAuth();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the old session is already stored when the link step
        // runs.
        settings.edit().putString("accessToken", "old").putString("facebook_profile_access_token", "fb").commit();
        Preferences.setUsername(app, "giulia.bianchi@example.com");
        Preferences.setDeviceToken(app, "push-1");

        phone.step("open https://condo-portal.example/invite?invitationID=" + VILLA_LE_ROSE);
        assertTrue(phone.activity() instanceof AuthActivity);
        // The link leaves a single auth screen in the stack rather than stacking on top of the old
        // ones.
        assertEquals(1, phone.activities().size());
        assertFalse(settings.contains("accessToken"));
        // Reading with an empty default passes whether the social token was removed or blanked.
        assertEquals("", settings.getString("facebook_profile_access_token", ""));
        assertEquals("giulia.bianchi@example.com", Preferences.getUsername(app));
        assertEquals("push-1", Preferences.getDeviceToken(app));
        assertEquals(VILLA_LE_ROSE, Preferences.getInvitationId(app));

        String screen = logIn(phone, "giulia.bianchi@example.com", "Giulia2024");
        assertTrue(screen, screen.contains("lvBuildings: list, 1 rows") && screen.contains("Firenze (Villa Le Rose)"));
        // Accepting the invitation clears the stored id, so it is not sent again.
        assertEquals("", Preferences.getInvitationId(app));
    }

    @Test
    public void referrerInvitationGrantsItsBuildingToOneProfileOnly() {
        Phone phone = AccountSteps.atAuth();
        // Here the id sits inside the referrer's utm_content value rather than being a top-level
        // parameter.
        phone.step("referrer utm_source=portal&utm_content=invitationID=" + PALAZZO_VERDI);
        String screen = logIn(phone, "giulia.bianchi@example.com", "Giulia2024");
        assertTrue(screen, screen.contains("Roma (Palazzo Verdi)"));

        // The same invitation, already used, is tried once for another profile: the back end's refusal is shown.
        phone.step("open https://condo-portal.example/invite?invitationID=" + PALAZZO_VERDI);
        screen = logIn(phone, "mario.rossi@example.com", "Tigli2024");
        assertTrue(screen, screen.contains("toast: invitation already used"));
        // A refused invitation is cleared as well.
        assertEquals("", Preferences.getInvitationId(app));
    }
}
