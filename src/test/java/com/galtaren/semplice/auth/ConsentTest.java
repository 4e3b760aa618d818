/*
 * Drives the consent screen, PrivacyActivity, on its two ways in: a Facebook sign-in and a
 * password sign-up. Each test starts on Auth with a fresh back end, walks the flow through Phone
 * steps, and checks the screen reached, the extras PrivacyActivity was given, the stored token and
 * any progress dialog. The consent box must be ticked before agreeing moves on; an unticked agree
 * shows a dialog that has to be closed with OK before the next step.
 */
package com.galtaren.semplice.auth;

import static com.galtaren.semplice.AccountSteps.atAuth;
import static com.galtaren.semplice.AccountSteps.online;
import static com.galtaren.semplice.AccountSteps.pref;
import static com.galtaren.semplice.AccountSteps.screenName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.galtaren.semplice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import device.Phone;

/** Jobs 3 and 4: Facebook sign-in and the consent screen, on both of its paths. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Goes by isShowing rather than by presence in the shown list, so a progress dialog that was
     * shown and then closed does not count.
     */
    private static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    @Test
    public void facebookSignInAsksConsentThenOpensBuildings() {
        Phone phone = atAuth();
        phone.step("tap bSignInFacebook");
        assertEquals("PrivacyActivity", screenName(phone));
        assertTrue(phone.activity().getIntent().getBooleanExtra("isFacebookLogin", false));
        assertEquals("franco.neri@example.com", phone.activity().getIntent().getStringExtra("username"));

        // Agreeing before ticking cAgreeStepA is refused with a message and stays on
        // PrivacyActivity.
        assertTrue(phone.step("tap bAgreeTermsAndConditions").contains(context.getString(R.string.need_agree_terms_and_conditions)));
        assertEquals("PrivacyActivity", screenName(phone));
        phone.step("tap OK");

        phone.step("tap cAgreeStepA");
        phone.step("tap bAgreeTermsAndConditions");
        assertEquals("BuildingsActivity", screenName(phone));
        // A single activity left means Auth and PrivacyActivity were both finished when Buildings
        // opened.
        assertEquals(1, phone.activities().size());
        assertFalse(pref("accessToken").isEmpty());
    }

    @Test
    public void signUpConsentCreatesAProfileThatLogsIn() {
        Phone phone = atAuth();
        phone.step("tap llSignUp");
        phone.step("type etName Luca");
        phone.step("type etSurname Bruni");
        phone.step("type etEmail luca.bruni@example.com");
        phone.step("type etPassword Bruni2024");
        phone.step("type etRepeatPassword Bruni2024");
        phone.step("tap bContinueRegistration");
        phone.step("tap cAgreeStepA");
        // The away prefix leaves the screen while the request runs; the agree button must still be
        // there afterwards so the sign-up can be sent again.
        phone.step("away tap bAgreeTermsAndConditions");
        assertNotNull("the agree button after leaving while it ran", phone.view("rlAgreePrivacyButton"));
        phone.step("tap bAgreeTermsAndConditions");
        assertEquals("SignUpConfirmationActivity", screenName(phone));

        phone.step("tap bBackToLogin");
        phone.step("type etEmail luca.bruni@example.com");
        phone.step("type etPassword Bruni2024");
        phone.step("tap bLogIn");
        assertEquals("BuildingsActivity", screenName(phone));
    }

    @Test
    public void refusedSignUpStaysOnConsentAndFacebookProgressCloses() {
        // Sign-up with an email that has a profile already: the server's message, consent stays.
        Phone phone = atAuth();
        phone.step("tap llSignUp");
        phone.step("type etName Mario");
        phone.step("type etSurname Rossi");
        phone.step("type etEmail mario.rossi@example.com");
        phone.step("type etPassword Tigli2025");
        phone.step("type etRepeatPassword Tigli2025");
        phone.step("tap bContinueRegistration");
        phone.step("tap cAgreeStepA");
        String screen = phone.step("tap bAgreeTermsAndConditions");
        assertEquals("PrivacyActivity", screenName(phone));
        // The back end refuses an email that already has a profile; the toast carries its message
        // and the agree button is visible again for another try.
        assertTrue(screen, screen.contains("toast: a profile with this email already exists"));
        assertEquals(View.VISIBLE, phone.view("rlAgreePrivacyButton").getVisibility());
        phone.step("back");

        online(false);
        // Offline, the Facebook sign-in stays on Auth; both here and after a granted sign-in, no
        // progress dialog may be left showing.
        phone.step("tap bSignInFacebook");
        assertEquals("AuthActivity", screenName(phone));
        assertFalse("progress left showing offline", progressShowing());

        online(true);
        phone.step("tap bSignInFacebook");
        assertEquals("PrivacyActivity", screenName(phone));
        assertFalse("progress left showing after the grant", progressShowing());
    }
}
