/*
 * Checks the building detail screen: its name and address, a board preview of up to three messages
 * with one indicator dot each that advances by itself, and the tiles that open the full board,
 * repayments, maintenance and documents with the building's extras. It also checks that a board
 * emptied elsewhere is taken up on return, and that a closed detail leaves no extra Timer thread
 * behind.
 */
package com.galtaren.semplice.building;

import static com.galtaren.semplice.AccountSteps.atAuth;
import static com.galtaren.semplice.invitations.InvitationTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galtaren.semplice.board.BoardActivity;
import com.galtaren.semplice.document.DocumentActivity;
import com.galtaren.semplice.maintenance.MaintenanceActivity;
import com.galtaren.semplice.repayment.RepaymentsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import device.Phone;

/** Job 10: the building detail, its board preview advancing by itself, see all and the three tiles. */
@RunWith(RobolectricTestRunner.class)
public class BuildingDetailTest {

    /**
     * Taps, checks the activity class, keeps its intent and goes back, so each tile is opened from
     * the detail screen.
     */
    private static Intent open(Phone phone, String what, Class<?> expected) {
        phone.step("tap " + what);
        assertEquals(expected, phone.activity().getClass());
        Intent intent = phone.activity().getIntent();
        phone.step("back");
        return intent;
    }

    /** The app's java.util.Timer threads alive now. */
    private static long timers() {
        // Counts over all live JVM threads by the Timer- name prefix, so any live Timer counts,
        // not only the app's.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void detailShowsTheBuildingItsAdvancingBoardPreviewAndOpensItsScreens() {
        Phone phone = atAuth();
        logIn(phone, "mario.rossi@example.com", "Tigli2024");
        // Counted before the detail opens, as the baseline the last assertion comes back to.
        long timers = timers();
        String screen = phone.step("tap Residenza I Tigli");
        assertTrue(screen, screen.contains("tvBuildingName: Residenza I Tigli\n"));
        assertTrue(screen, screen.contains("tvBuildingAddress: Via dei Tigli, 12 20121\n"));

        // Up to 3 messages, newest first, with one indicator dot each (a dot takes 2 radii, a gap 1).
        ViewPager pager = (ViewPager) phone.view("vpBuildingBoard");
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(screen, screen.contains("2 settembre 2024 | Smontaggio ponteggi"));
        View dots = phone.view("cpiBuildingBoard");
        dots.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float radius = 4 * dots.getResources().getDisplayMetrics().density;
        // With n dots of radius r and gaps of r the width is 3nr - r, so (width + r) / 3r gives n;
        // at density 1, r is 4, three dots measure 32, and (32 - 2 + 4) / 12 rounds to 3.
        assertEquals(3, Math.round((dots.getMeasuredWidth() - 2 + radius) / (3 * radius)));

        int first = pager.getCurrentItem();
        // Waits at most 8 times 1500 ms for the page to change, stopping as soon as it does.
        for (int i = 0; i < 8 && pager.getCurrentItem() == first; i++) phone.step("wait 1500");
        assertTrue("the preview advances by itself", pager.getCurrentItem() != first);

        Intent board = open(phone, "tvSeeAll", BoardActivity.class);
        assertEquals("1", board.getStringExtra("buildingId"));
        assertEquals("Residenza I Tigli", board.getStringExtra("building_name"));
        Intent repayments = open(phone, "rlRepayments", RepaymentsActivity.class);
        assertEquals("1", repayments.getStringExtra("buildingId"));
        assertEquals("Via dei Tigli", repayments.getStringExtra("building_address"));
        assertEquals("12", repayments.getStringExtra("building_address_number"));
        Intent maintenance = open(phone, "rlMaintenance", MaintenanceActivity.class);
        assertEquals("1", maintenance.getStringExtra("buildingId"));
        assertEquals("Residenza I Tigli", maintenance.getStringExtra("building_name"));
        Intent documents = open(phone, "rlDocuments", DocumentActivity.class);
        assertTrue(documents.getStringExtra("BuildingJSON").contains("\"buildingID\":1,"));

        // The board is emptied while the whole board is open: back on the detail, the preview is gone.
        phone.step("tap tvSeeAll");
        Backend.clearBoard(1);
        screen = phone.step("back");
        // No preview or error may appear once the board is empty.
        assertFalse(screen, screen.contains("vpBuildingBoard") || screen.contains("error"));

        // Closed, the detail leaves no timer running, however often it was resumed.
        phone.step("back");
        // A short wait lets a cancelled timer's thread end before the count.
        phone.step("wait 200");
        assertEquals(timers, timers());
    }
}
