/*
 * Checks a building's repayments list end to end: the first page, the next page on scrolling,
 * refresh back to the first page, the empty-list text, and recovery after loads that failed
 * offline or were left midway. Each test starts at the auth screen, signs in with
 * InvitationTest.logIn and opens a building's repayments. Screens are checked through the text
 * step() returns, one line per shown field and one per list row.
 */
package com.galtaren.semplice.repayment;

import static com.galtaren.semplice.AccountSteps.atAuth;
import static com.galtaren.semplice.AccountSteps.online;
import static com.galtaren.semplice.invitations.InvitationTest.logIn;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;

/** Job 12: the repayments with their fields, the next page, refresh, and the no-data text. */
@RunWith(RobolectricTestRunner.class)
public class RepaymentsTest {

    @Test
    public void repaymentsPageRefreshAndShowNoDataForABuildingWithNone() {
        Phone phone = atAuth();
        phone.step("referrer invitationID=a1c3e5f7-2b4d-4f60-8a9c-0e1d2c3b4a59"); // Villa Le Rose, no repayments
        logIn(phone, "mario.rossi@example.com", "Tigli2024");
        phone.step("tap Residenza I Tigli");
        String screen = phone.step("tap rlRepayments");
        assertTrue(screen, screen.contains("tvCondominiumAddress: Via dei Tigli, 12\n"));
        // Backend's default page size is 10 and it sorts newest createdDate first, matching these
        // 10 rows.
        assertTrue(screen, screen.contains("rvRepayments: list, 10 rows"));
        assertTrue(screen, screen.contains("[0] € 980,00 | Quota straordinaria facciata - saldo | N. 2024/14 | "
                + "Appartamento: Interno 2 | Scadenza: 30 novembre 2024 | Da pagare\n"));

        // Scrolling fetches page 2: with 14 repayments it holds items 10 to 13, and Backend sends
        // no nextPageUrl, so the next scroll adds nothing.
        screen = phone.step("scroll rvRepayments");
        assertTrue(screen, screen.contains("rvRepayments: list, 14 rows"));
        assertTrue(screen, screen.contains("[9] € 385,00 | II rata ordinaria 2024 | N. 2024/05 | "
                + "Appartamento: Interno 2 | Scadenza: 30 aprile 2024 | Pagata il 12 aprile 2024\n"));
        assertTrue(phone.step("scroll rvRepayments").contains("rvRepayments: list, 14 rows"));
        // A refresh starts again from page 1.
        assertTrue(phone.step("refresh srlRepayments").contains("rvRepayments: list, 10 rows"));

        phone.step("back");
        phone.step("back");
        phone.step("tap Villa Le Rose");
        screen = phone.step("tap rlRepayments");
        // The building joined through the invitation has no repayments, so the list is empty and
        // the no-data text shows.
        assertTrue(screen, screen.contains("rvRepayments: list, 0 rows") && screen.contains("tvNoData: Nessun elemento da mostrare"));
        phone.step("refresh srlRepayments");
        assertFalse("spinning after an empty refresh", refreshing(phone));
    }

    private static boolean refreshing(Phone phone) {
        return ((SwipeRefreshLayout) phone.view("srlRepayments")).isRefreshing();
    }

    @Test
    public void aFailedOrLeftLoadCanBeAskedForAgain() {
        Phone phone = atAuth();
        logIn(phone, "mario.rossi@example.com", "Tigli2024");
        phone.step("tap Residenza I Tigli");
        online(false);
        phone.step("tap rlRepayments");
        online(true);
        // The refresh must recover the first load that failed offline.
        assertTrue(phone.step("refresh srlRepayments").contains("rvRepayments: list, 10 rows"));

        online(false);
        phone.step("scroll rvRepayments");
        online(true);
        assertTrue(phone.step("scroll rvRepayments").contains("rvRepayments: list, 14 rows"));

        phone.step("refresh srlRepayments");
        // A next-page load left midway must not block the following scroll.
        phone.step("away scroll rvRepayments");
        assertTrue(phone.step("scroll rvRepayments").contains("rvRepayments: list, 14 rows"));

        online(false);
        phone.step("refresh srlRepayments");
        assertFalse("spinning after a failed refresh", refreshing(phone));
        online(true);
    }
}
