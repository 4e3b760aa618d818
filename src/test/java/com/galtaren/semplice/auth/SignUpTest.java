/*
 * Checks SignUpActivity's input checks on their own, without the back end: each submit builds a
 * new activity, fills the five fields, taps continue and idles the main looper, then the latest
 * toast and the started activity are read. Refused input shows its message as a toast and starts
 * nothing; good input hands the values to PrivacyActivity and finishes the sign-up screen.
 */
package com.galtaren.semplice.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galtaren.semplice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the sign-up checks, in order, then PrivacyActivity with the values. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private SignUpActivity submit(String name, String surname, String email, String password, String repeat) {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etName)).setText(name);
        ((EditText) activity.findViewById(R.id.etSurname)).setText(surname);
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.etRepeatPassword)).setText(repeat);
        activity.findViewById(R.id.bContinueRegistration).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The latest toast must be the expected message and no activity may have been started.
     */
    private void assertRefused(SignUpActivity activity, int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checksRunInOrder() {
        // Each later row fixes the earlier failure while keeping the later ones, so the message
        // shows which check runs first: the row with a 3-character, mismatched password and a bad
        // email gets password_too_short.
        assertRefused(submit("Anna", "", "anna@example.com", "secret1", "secret1"), R.string.all_fields_mandatory);
        assertRefused(submit("Anna", "Rossi", "not-an-email", "abc", "abd"), R.string.password_too_short);
        assertRefused(submit("Anna", "Rossi", "not-an-email", "secret1", "secret2"), R.string.password_matching_failed);
        assertRefused(submit("Anna", "Rossi", "not-an-email", "secret1", "secret1"), R.string.email_mandatory);
    }

    @Test
    public void goodInputOpensPrivacyWithTheValues() {
        // The spaces around the name are gone in the firstName extra.
        SignUpActivity activity = submit(" Anna ", "Rossi", "anna@example.com", "secret1", "secret1");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("anna@example.com", next.getStringExtra("username"));
        assertEquals("secret1", next.getStringExtra("password"));
        assertEquals("Anna", next.getStringExtra("firstName"));
        assertEquals("Rossi", next.getStringExtra("lastName"));
        // Default true, so the extra must be present and false.
        assertFalse(next.getBooleanExtra("isFacebookLogin", true));
        assertEquals(true, activity.isFinishing());
    }
}
