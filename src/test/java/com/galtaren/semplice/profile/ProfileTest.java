/*
 * Drives the app's profile screens through a Phone and checks both what they show and what the
 * back end accepts afterwards. Each test signs in on its own, opens the profile with flActionItem
 * and goes on by tapping and typing named views, with text() reading a TextView by id. Back-end
 * effects are checked through AccountSteps: stored preferences with pref(), raw HTTP status codes
 * with status(), and lost network with online(false) until online(true).
 */
package com.galtaren.semplice.profile;

import static com.galtaren.semplice.AccountSteps.atAuth;
import static com.galtaren.semplice.AccountSteps.online;
import static com.galtaren.semplice.AccountSteps.pref;
import static com.galtaren.semplice.AccountSteps.screenName;
import static com.galtaren.semplice.AccountSteps.signedIn;
import static com.galtaren.semplice.AccountSteps.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.galtaren.semplice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;

/** Jobs 17, 18 and 19: the profile and logout, change password, notification settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Casts without a check, so a view that is missing or is not a TextView fails the test with an
     * exception instead of an assertion message.
     */
    private static String text(Phone phone, String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    @Test
    public void profileShowsTheAccountAndLogoutEndsTheSession() throws Exception {
        Phone phone = signedIn("mario.rossi@example.com", "Tigli2024");
        phone.step("tap flActionItem");
        assertEquals("mario.rossi@example.com", text(phone, "tvUsername"));
        assertEquals("Mario Rossi", text(phone, "tvName"));
        assertEquals("mario.rossi@example.com", text(phone, "tvEmail"));
        assertTrue(phone.view("tvChangePassword").isShown());

        // Both tokens are read before logout so the test can show afterwards that the back end
        // refuses them: Backend.auth answers 401 and the refresh_token grant 403 for a token that
        // is revoked or unknown.
        String access = pref("accessToken"), refresh = pref("refreshToken");
        // Logout first shows the logout_confirm text; the session ends only on OK.
        assertTrue(phone.step("tap tvLogout").contains(phone.activity().getString(R.string.logout_confirm)));
        String screen = phone.step("tap OK");
        assertTrue(screen, screen.contains("-> SplashActivity"));
        // Lets the splash screen that OK opened hand over before the landing screen is checked.
        phone.step("wait 2100");
        assertEquals("AuthActivity", screenName(phone));
        // Auth must be the only activity left, so the back step below closes the app and
        // activity() gives null.
        assertEquals(1, phone.activities().size());
        // The stored tokens are cleared to empty strings.
        assertEquals("", pref("accessToken"));
        assertEquals("", pref("refreshToken"));
        assertEquals(401, status("GET", "v1/Profiles/Me", access, null));
        assertEquals(403, status("POST", "connect/token", null, "grant_type=refresh_token&refresh_token=" + refresh));

        phone.step("back");
        assertNull("back from Auth after logout shows " + screenName(phone), phone.activity());
    }

    @Test
    public void changePasswordTakesTheNewOneAndToastsRefusals() throws Exception {
        Phone phone = signedIn("mario.rossi@example.com", "Tigli2024");
        phone.step("tap flActionItem");
        phone.step("tap tvChangePassword");
        // The form comes filled in with the signed-in address.
        assertEquals("mario.rossi@example.com", text(phone, "etEmail"));
        // A wrong current password makes Backend.passwordChange answer 404, and this toast is
        // expected.
        phone.step("type etOldPassword Sbagliata1");
        phone.step("type etPassword Nuova2025");
        phone.step("type etRepeatPassword Nuova2025");
        assertTrue(phone.step("tap bContinue").contains("toast: Email o password corrente errate"));
        phone.step("type etOldPassword Tigli2024");
        // This value has 8 letters but no digit, so Backend.passwordOk fails and the change gets
        // 406.
        phone.step("type etPassword password");
        phone.step("type etRepeatPassword password");
        assertTrue(phone.step("tap bContinue").contains("toast: La password non rispetta i canoni di sicurezza"));

        // The old password typed above is kept, so only the new one is retyped.
        phone.step("type etPassword Nuova2025");
        phone.step("type etRepeatPassword Nuova2025");
        assertTrue(phone.step("tap bContinue").contains("toast: Password cambiata con successo!"));
        assertEquals("ProfileActivity", screenName(phone));
        // The password grant must now refuse the old password with 400 and accept the new one,
        // which proves the change reached the back end.
        String form = "grant_type=password&client_id=mobile&username=mario.rossi@example.com&password=";
        assertEquals(400, status("POST", "connect/token", null, form + "Tigli2024"));
        assertEquals(200, status("POST", "connect/token", null, form + "Nuova2025"));
    }

    @Test
    public void leavingWhileARequestRunsLetsItBeDoneOnReturn() {
        Phone phone = signedIn("mario.rossi@example.com", "Tigli2024");
        phone.step("away tap flActionItem");
        assertEquals("mario.rossi@example.com", text(phone, "tvUsername"));
        assertNotNull(phone.view("llContainer"));

        phone.step("away tap rlConfigureSubscriptions");
        assertTrue(((CompoundButton) phone.view("sNews")).isChecked());
        phone.step("tap sNews");
        // After leaving during the save, the save button must be back and no progress bar left, so
        // the screen is usable again.
        phone.step("away tap llUpdateNotifications");
        assertNotNull(phone.view("llUpdateNotifications"));
        assertNull(phone.view("pbLoading"));
        phone.step("back");

        phone.step("tap tvChangePassword");
        phone.step("type etOldPassword Tigli2024");
        phone.step("type etPassword Nuova2025");
        phone.step("type etRepeatPassword Nuova2025");
        // Same for change password: the button comes back and a second tap must succeed.
        phone.step("away tap bContinue");
        assertNotNull(phone.view("bContinue"));
        assertNull(phone.view("pbLoading"));
        assertTrue(phone.step("tap bContinue").contains("toast: Password cambiata con successo!"));
    }

    @Test
    public void changePasswordIsHiddenAfterFacebookSignIn() {
        Phone phone = atAuth();
        phone.step("tap bSignInFacebook");
        phone.step("tap cAgreeStepA");
        phone.step("tap bAgreeTermsAndConditions");
        phone.step("tap flActionItem");
        phone.step("tap tvLogout");
        phone.step("tap OK");
        phone.step("wait 2100");

        // Signing in with Facebook again skips the agreement steps and lands straight on
        // BuildingsActivity.
        phone.step("tap bSignInFacebook");
        assertEquals("BuildingsActivity", screenName(phone));
        phone.step("tap flActionItem");
        assertEquals("franco.neri@example.com", text(phone, "tvUsername"));
        // After a Facebook sign-in view() finds no change-password entry at all.
        assertNull(phone.view("tvChangePassword"));
    }

    @Test
    public void notificationSettingsAreSavedPerDevice() {
        Phone phone = signedIn("mario.rossi@example.com", "Tigli2024");
        phone.step("tap flActionItem");
        phone.step("tap rlConfigureSubscriptions");
        assertEquals("NotificationsActivity", screenName(phone));
        // News starts on because Backend.notifications gives true for all three settings until the
        // first save.
        assertTrue(((CompoundButton) phone.view("sNews")).isChecked());
        phone.step("tap sNews");
        // Save is enabled only while the switches differ from the stored values: one toggle
        // enables it, toggling back disables it again.
        assertTrue(phone.view("llUpdateNotifications").isEnabled());
        phone.step("tap sNews");
        assertFalse("save enabled with the stored values back", phone.view("llUpdateNotifications").isEnabled());
        // News is switched off for the two save attempts below.
        phone.step("tap sNews");
        online(false);
        phone.step("tap llUpdateNotifications");
        // A save that failed offline must give the button back, so the same tap can be retried
        // once online.
        assertNotNull("a failed save gives the button back", phone.view("llUpdateNotifications"));
        online(true);
        phone.step("tap llUpdateNotifications");
        assertEquals("ProfileActivity", screenName(phone));

        // Reopening loads the saved values from Backend, which keeps them under the profile id and
        // the device token of the request path: news off, the other two still on.
        phone.step("tap rlConfigureSubscriptions");
        assertFalse(((CompoundButton) phone.view("sNews")).isChecked());
        assertTrue(((CompoundButton) phone.view("sDashboard")).isChecked());
        assertTrue(((CompoundButton) phone.view("sMaintenances")).isChecked());
    }
}
