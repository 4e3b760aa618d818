/*
 * Checks the buildings screen reached after logging in: each test starts at the log-in screen,
 * types credentials, then reads the city label of each visible list row and whether the
 * no-buildings text shows. A further case builds a fresh BuildingsActivity and runs the main
 * looper until a named request field of the activity is set. It then pauses, stops, restarts and
 * resumes the screen and counts the adapter's rows, to show the list still arrives after the user
 * comes back.
 */
package com.galtaren.semplice.building;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaren.semplice.AccountSteps;
import com.galtaren.semplice.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import device.Phone;

/** Job 8: after log-in, devices, tokens and the resident's buildings (an invitation: InvitationTest). */
@RunWith(RobolectricTestRunner.class)
public class BuildingsTest {

    private Phone phone;

    @Before
    public void start() {
        // Every test begins at the log-in screen, so buildingsOf can type the credentials straight
        // away.
        phone = AccountSteps.atAuth();
    }

    /**
     * Logs in, asserts the buildings screen is in front, and returns the tvCity text of each
     * laid-out row in row order.
     */
    private List<String> buildingsOf(String email, String password) {
        phone.step("type etEmail " + email);
        phone.step("type etPassword " + password);
        phone.step("tap bLogIn");
        assertTrue(phone.activity() instanceof BuildingsActivity);
        List<String> rows = new ArrayList<>();
        ListView list = (ListView) phone.view("lvBuildings");
        // getChildCount counts laid-out children only, so rows scrolled off screen are not
        // returned; a missing lvBuildings gives an empty list instead of a failure.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tvCity)).getText().toString());
        }
        return rows;
    }

    @Test
    public void listsTheResidentsBuildings() {
        assertEquals(List.of("Milano (Residenza I Tigli)", "Torino (Condominio Aurora)"),
                buildingsOf("mario.rossi@example.com", "Tigli2024"));
        assertEquals(View.GONE, phone.activity().findViewById(R.id.tvNoBuildings).getVisibility());
    }

    @Test
    public void noBuildingsShowsTheNoBuildingsText() {
        assertEquals(List.of(), buildingsOf("giulia.bianchi@example.com", "Giulia2024"));
        assertEquals(View.VISIBLE, phone.activity().findViewById(R.id.tvNoBuildings).getVisibility());
    }

    /** The rows of a new Buildings screen that the user leaves, and comes back to, as soon as it has sent a request. */
    private int rowsWhenLeftDuring(String request) throws InterruptedException {
        ActivityController<BuildingsActivity> screen = Robolectric.buildActivity(BuildingsActivity.class).setup();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs at most 2000 rounds until the activity's private request field is non-null. An idle
        // looper means nothing is queued on the main thread yet, so the test sleeps 5 ms;
        // otherwise it runs one queued task. The sleeps cap the wait near 10 seconds.
        for (int i = 0; ReflectionHelpers.getField(screen.get(), request) == null && i < 2000; i++) {
            if (main.isIdle()) Thread.sleep(5); else main.runOneTask();
        }
        // Leaving and coming back after the request has gone out is the case under test: the rows
        // must still arrive once the screen is in front again.
        screen.pause().stop().restart().resume();
        phone.settle();
        ListView list = screen.get().findViewById(R.id.lvBuildings);
        // A screen whose adapter was never set counts as zero rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void aListLeftWhileLoadingLoadsOnReturn() throws Exception {
        // The log-in is run only for its side effects; the rows it returns are not checked here.
        buildingsOf("mario.rossi@example.com", "Tigli2024");
        assertEquals("left while the buildings were asked for", 2, rowsWhenLeftDuring("asyncTaskBuildings"));
        // The referrer step stores an invitation, so the next fresh screen also sends an
        // invitation request, and the expected count rises from 2 to 3.
        phone.step("referrer invitationID=c7d9e1f3-5a6b-4c8d-9e0f-1a2b3c4d5e6f");
        assertEquals("left while the invitation was being accepted", 3, rowsWhenLeftDuring("asyncTaskInvitations"));
    }
}
