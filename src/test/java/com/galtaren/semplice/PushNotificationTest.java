/*
 * Checks that tapping a push notification while the app is in use sends the app through
 * SplashActivity and ends on a single BuildingsActivity. The test signs in, opens another screen
 * with flActionItem, then delivers a notification through a Phone step and reads the screen text
 * it returns.
 */
package com.galtaren.semplice;

import static com.galtaren.semplice.AccountSteps.screenName;
import static com.galtaren.semplice.AccountSteps.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;

/** Job 20: a tapped push notification restarts the app at SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void tappedNotificationRestartsAtSplash() {
        Phone phone = signedIn("mario.rossi@example.com", "Tigli2024");
        phone.step("tap flActionItem");
        String screen = phone.step("notify {\"newsID\":\"1\"}");
        assertTrue(screen, screen.contains("-> SplashActivity"));
        assertEquals("BuildingsActivity", screenName(phone));
        // One activity left means the screen opened by flActionItem did not stay on the back
        // stack.
        assertEquals(1, phone.activities().size());
    }
}
