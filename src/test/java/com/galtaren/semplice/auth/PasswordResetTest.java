/*
 * Walks the password reset: an email entered on PasswordResetActivity makes the back end mail a
 * code, and PasswordResetConfirmationActivity takes that code with a new password. The helpers
 * reach the confirmation screen and fill it in; the tests read the mailed code back from the back
 * end, check the toast or dialog each step shows, and sign in with the new password.
 */
package com.galtaren.semplice.auth;

import static com.galtaren.semplice.AccountSteps.atAuth;
import static com.galtaren.semplice.AccountSteps.screenName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtaren.semplice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import device.Phone;

/** Jobs 6 and 7: password reset and its confirmation. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    private static final String EMAIL = "giulia.bianchi@example.com";
    private final Context context = RuntimeEnvironment.getApplication();

    private Phone atConfirmation() {
        Phone phone = atAuth();
        phone.step("tap tvForgotPassword");
        phone.step("type etEmail " + EMAIL);
        phone.step("tap bContinue");
        assertEquals("PasswordResetConfirmationActivity", screenName(phone));
        return phone;
    }

    /**
     * Returns the screen text after the tap, which holds any toast or dialog message the
     * confirmation produced.
     */
    private String confirm(Phone phone, String code, String password) {
        phone.step("type etValidationCode " + code);
        phone.step("type etPassword " + password);
        phone.step("type etRepeatPassword " + password);
        return phone.step("tap bContinue");
    }

    @Test
    public void mailedCodeSetsTheNewPassword() {
        Phone phone = atConfirmation();
        // The code is the latest one the back end mailed to this address.
        String screen = confirm(phone, Backend.lastMailedCode(EMAIL), "Nuova2025");
        assertEquals("AuthActivity", screenName(phone));
        assertTrue(screen, screen.contains("toast: " + context.getString(R.string.password_successfully_mnodified)));

        phone.step("type etEmail " + EMAIL);
        phone.step("type etPassword Nuova2025");
        phone.step("tap bLogIn");
        assertEquals("BuildingsActivity", screenName(phone));
    }

    @Test
    public void leavingWhileARequestRunsGivesTheButtonBack() {
        Phone phone = atAuth();
        phone.step("tap tvForgotPassword");
        phone.step("type etEmail " + EMAIL);
        // Leaving while the request runs must leave bContinue on screen, so a plain tap afterwards
        // can finish the step.
        phone.step("away tap bContinue");
        assertNotNull(phone.view("bContinue"));
        phone.step("tap bContinue");

        phone.step("type etValidationCode " + Backend.lastMailedCode(EMAIL));
        phone.step("type etPassword Nuova2025");
        phone.step("type etRepeatPassword Nuova2025");
        phone.step("away tap bContinue");
        assertNotNull(phone.view("bContinue"));
        phone.step("tap bContinue");
        assertEquals("AuthActivity", screenName(phone));
    }

    @Test
    public void badEmailUnknownEmailWrongCodeAndUnsafePasswordAreRefused() {
        Phone phone = atAuth();
        phone.step("tap tvForgotPassword");
        phone.step("type etEmail not-an-email");
        // A malformed email and an unknown one are each refused with a toast, and the screen stays
        // on PasswordResetActivity.
        assertTrue(phone.step("tap bContinue").contains("toast: " + context.getString(R.string.email_mandatory)));
        phone.step("type etEmail nobody@example.com");
        assertTrue(phone.step("tap bContinue").contains("toast: " + context.getString(R.string.email_not_found)));
        assertEquals("PasswordResetActivity", screenName(phone));

        phone.step("type etEmail " + EMAIL);
        phone.step("tap bContinue");
        // Prefixing x makes the code wrong; its message comes in a dialog that is closed with OK
        // before the next try.
        assertTrue(confirm(phone, "x" + Backend.lastMailedCode(EMAIL), "Nuova2025").contains(context.getString(R.string.validation_code_not_valid)));
        phone.step("tap OK");
        // With the right code, a weak password is still refused and the confirmation screen stays.
        assertTrue(confirm(phone, Backend.lastMailedCode(EMAIL), "password").contains(context.getString(R.string.password_not_safe)));
        assertEquals("PasswordResetConfirmationActivity", screenName(phone));
    }
}
