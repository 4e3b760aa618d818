/*
 * Checks the email and password sign-in from the Auth screen: a good login stores the tokens and
 * opens Buildings, an account still owing privacy consent opens PrivacyActivity, and wrong or
 * missing input shows alert dialogs. A fresh phone on Auth is made before each test and kept in
 * the field the helpers use.
 */
package com.galtaren.semplice.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.galtaren.semplice.AccountSteps;
import com.galtaren.semplice.R;
import com.galtaren.semplice.building.BuildingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import device.Phone;

/** Job 2: log in with email and password against the back end's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Phone phone;

    @Before
    public void start() {
        phone = AccountSteps.atAuth();
    }

    private void logIn(String email, String password) {
        phone.step("type etEmail " + email);
        phone.step("type etPassword " + password);
        phone.step("tap bLogIn");
    }

    /**
     * The message of the latest alert dialog, or null when there is none or it is no longer
     * showing, so a closed dialog never matches.
     */
    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void loginStoresTheTokensAndOpensBuildings() {
        assertTrue(phone.activity() instanceof AuthActivity);
        logIn("mario.rossi@example.com", "Tigli2024");

        assertTrue(phone.activity() instanceof BuildingsActivity);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertFalse(settings.getString("accessToken", "").isEmpty());
        assertFalse(settings.getString("refreshToken", "").isEmpty());
        assertEquals("Bearer", settings.getString("tokenType", ""));
        assertEquals("mario.rossi@example.com", settings.getString("username", ""));
        // containsValue looks through every stored preference, so the password may not be kept
        // under any key.
        assertFalse("the password is kept on the device", settings.getAll().containsValue("Tigli2024"));
    }

    @Test
    public void privacyStillToAcceptOpensPrivacy() {
        logIn("anna.verdi@example.com", "Verdi2024");
        assertTrue(phone.activity() instanceof PrivacyActivity);
        // The default of true makes this fail when the extra is missing, not only when it is true.
        assertFalse(phone.activity().getIntent().getBooleanExtra("isFacebookLogin", true));
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowDialogs() {
        logIn("mario.rossi@example.com", "Wrong2024");
        assertTrue(phone.activity() instanceof AuthActivity);
        assertEquals(phone.activity().getString(R.string.wrong_user_or_pass), dialogMessage());
        // Dismissed so that, if no new dialog appears, dialogMessage returns null instead of this
        // old message.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        phone.step("type etEmail mario.rossi@example.com");
        // An empty password with an email given: the dialog asks for the missing information and
        // only the password label turns brick red.
        phone.step("type etPassword ");
        phone.step("tap bLogIn");
        assertEquals(phone.activity().getString(R.string.complete_login_information), dialogMessage());
        int red = ContextCompat.getColor(phone.activity(), R.color.brick_red);
        assertEquals(red, ((TextView) phone.view("tvPassword")).getCurrentTextColor());
        assertFalse(red == ((TextView) phone.view("tvEmail")).getCurrentTextColor());
    }
}
