/*
 * Drives a building's board: the message list with its read and unread colours, paging, pull to
 * refresh, a message's detail, and the calendar event made from its appointment. The tests sign in
 * through the invitation tests' logIn helper, open the building and its full board, and read the
 * rows from the screen text each Phone step returns; a BoardActivity built directly checks the
 * empty state.
 */
package com.galtaren.semplice.board;

import static com.galtaren.semplice.AccountSteps.atAuth;
import static com.galtaren.semplice.AccountSteps.online;
import static com.galtaren.semplice.invitations.InvitationTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galtaren.semplice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

import device.Phone;

/** Job 11: the board (read and unread rows, next pages, refresh), a message's detail and its calendar event. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    /**
     * Text colour of the title in the row at that position; the row must be laid out, or
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    private static int titleColour(Phone phone, int position) {
        RecyclerView list = (RecyclerView) phone.view("rvShowcases");
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvTitle)).getCurrentTextColor();
    }

    /**
     * Milliseconds of a date read in the JVM's default time zone, so it matches the calendar
     * extras however the zone is set.
     */
    private static long local(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date).getTime();
    }

    @Test
    public void boardPagesRefreshesAndOpensAMessageThatGoesOnTheCalendar() throws Exception {
        Phone phone = atAuth();
        phone.step("referrer invitationID=c7d9e1f3-5a6b-4c8d-9e0f-1a2b3c4d5e6f"); // a building with no messages
        logIn(phone, "mario.rossi@example.com", "Tigli2024");
        phone.step("tap Residenza I Tigli");
        String screen = phone.step("tap tvSeeAll");
        assertTrue(screen, screen.contains("rvShowcases: list, 10 rows"));
        assertTrue(screen, screen.contains("[0] Smontaggio ponteggi | 2 settembre 2024"));
        int unread = ContextCompat.getColor(phone.activity(), R.color.mine_shaft);
        int read = ContextCompat.getColor(phone.activity(), R.color.corporate);
        assertEquals(unread, titleColour(phone, 0));
        assertEquals(read, titleColour(phone, 2));

        // Pages hold 10 rows: the second scroll adds the last 3 of 23, a third finds nothing more,
        // and refresh drops back to the first page.
        assertTrue(phone.step("scroll rvShowcases").contains("rvShowcases: list, 20 rows"));
        assertTrue(phone.step("scroll rvShowcases").contains("rvShowcases: list, 23 rows"));
        assertTrue(phone.step("scroll rvShowcases").contains("rvShowcases: list, 23 rows"));
        assertTrue(phone.step("refresh srlBoard").contains("rvShowcases: list, 10 rows"));

        screen = phone.step("tap Assemblea ordinaria di giugno");
        assertTrue(screen, screen.contains("tvShowcaseTitle: Assemblea ordinaria di giugno\n"));
        assertTrue(screen, screen.contains("tvAuthor: Studio Ferri\n"));
        assertTrue(screen, screen.contains("tvCreatedDate: 20 giugno 2024\n"));
        assertTrue(screen, screen.contains("tvAppointmentData: 2 luglio 2024, ore 18:30\n"));
        String body = ((TextView) phone.view("tvMessage")).getText().toString();
        assertTrue(body, body.startsWith("E convocata l'assemblea ordinaria presso la sala comune.") && body.contains("Nomina amministratore"));
        // The body is shown as plain text, with no markup left over.
        assertFalse(body, body.contains("<"));

        screen = phone.step("tap tvMarkOnCalendar");
        assertTrue(screen, screen.contains("-> other app: INSERT content://com.android.calendar/events "));
        assertTrue(screen, screen.contains("beginTime=" + local("2024-07-02T18:30:00")));
        // The event runs two hours from the appointment's start, 18:30 to 20:30.
        assertTrue(screen, screen.contains("endTime=" + local("2024-07-02T20:30:00")));
        assertTrue(screen, screen.contains("title=Assemblea ordinaria Residenza I Tigli"));

        // Built outside the Phone's flow; settle lets its load finish before tvNoData is checked
        // for the building with no messages.
        BoardActivity empty = Robolectric.buildActivity(BoardActivity.class, new Intent()
                .putExtra("buildingId", "5").putExtra("building_name", "Residenza Il Glicine")).setup().get();
        phone.settle();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void aNextPageThatFailedOrWasLeftLoadsOnTheNextScroll() {
        Phone phone = atAuth();
        logIn(phone, "mario.rossi@example.com", "Tigli2024");
        phone.step("tap Residenza I Tigli");
        phone.step("tap tvSeeAll");
        // A page request made offline fails, and the next scroll online must load that page again
        // rather than treat it as fetched.
        online(false);
        phone.step("scroll rvShowcases");
        online(true);
        assertTrue(phone.step("scroll rvShowcases").contains("rvShowcases: list, 20 rows"));

        // Leaving while a page loads must not block later scrolls; the list still shows 20 rows
        // after the next one.
        phone.step("away scroll rvShowcases");
        assertTrue(phone.step("scroll rvShowcases").contains("rvShowcases: list, 20 rows"));
    }
}
