/*
 * Checks the maintenance list: a first page of 10 rows, and a scroll that adds the last 3. It also
 * covers search by typed text submitted through the keyboard action, refresh back to the first
 * page, and the add button's hand-off to the new-request screen. Loading the next page must
 * recover after a server failure, a lost connection or the user leaving mid-load. The first five
 * seeded rows are bound by hand to check each row's status label and colour, type title and
 * category icon.
 */
package com.galtaren.semplice.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galtaren.semplice.AccountSteps;
import com.galtaren.semplice.R;

import backend.Backend;
import device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the maintenance list (MaintenanceActivity, MaintenanceItemsAdapter). */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceListTest {

    /**
     * Counts the adapter's items, not the laid-out children, so rows off screen count too.
     */
    private static int rows(Phone phone) {
        return ((RecyclerView) phone.view("rvMaintenanceItems")).getAdapter().getItemCount();
    }

    @Test
    public void searchRefreshNextPageAndAdd() {
        Phone phone = Resident.maintenanceList();
        assertEquals(10, rows(phone));
        assertTrue(phone.screen().contains("[0] Nuova | Manutenzione ordinaria | Foglie nel cortile | 16 settembre 2024"));

        phone.step("scroll rvMaintenanceItems");
        // The first page holds 10 rows; scrolling to the end fetches page 2, which adds the
        // remaining 3.
        assertEquals(13, rows(phone));

        phone.step("type etSearch ascensore");
        phone.step("ime etSearch");
        assertEquals(3, rows(phone));
        phone.step("type etSearch nulla del genere");
        phone.step("ime etSearch");
        // A search that matches nothing shows the no-data text.
        assertEquals(View.VISIBLE, phone.view("tvNoData").getVisibility());

        // A type step with no text empties the search field, so the refresh reloads the unfiltered
        // first page and the no-data view leaves the tree.
        phone.step("type etSearch");
        phone.step("refresh srlMaintenances");
        assertEquals(10, rows(phone));
        assertNull(phone.view("tvNoData"));

        phone.step("tap flActionItem");
        MaintenanceNewActivity next = (MaintenanceNewActivity) phone.activity();
        // The list passes its building id as a string extra, and the new-request screen then hides
        // its building picker.
        assertEquals("1", next.getIntent().getStringExtra("buildingId"));
        assertEquals(View.GONE, next.findViewById(R.id.llCondominium).getVisibility());
    }

    /** A next page that the server fails, that finds no connection, or that the user leaves while it loads doesn't stop later pages. */
    @Test
    public void nextPageAfterAFailedOrLeftOne() {
        Phone phone = Resident.maintenanceList();
        // Only page 2 requests fail, so the first page stays and the failed scroll adds nothing;
        // with failures off, the next scroll must still load page 2.
        Backend.failRequests("GET .*/maintenances\\?.*page=2.*");
        phone.step("scroll rvMaintenanceItems");
        assertEquals(10, rows(phone));
        Backend.failRequests(null);
        phone.step("scroll rvMaintenanceItems");
        assertEquals(13, rows(phone));

        phone.step("refresh srlMaintenances");
        // An offline scroll must not leave page 2 stuck as loading or marked done: once back
        // online, the next scroll reaches 13.
        AccountSteps.online(false);
        phone.step("scroll rvMaintenanceItems");
        AccountSteps.online(true);
        phone.step("scroll rvMaintenanceItems");
        assertEquals(13, rows(phone));

        phone.step("refresh srlMaintenances");
        // Covers the user leaving while page 2 loads: the list stays at 10, and a later scroll
        // still adds the 3.
        phone.step("away scroll rvMaintenanceItems");
        assertEquals(10, rows(phone));
        phone.step("scroll rvMaintenanceItems");
        assertEquals(13, rows(phone));
    }

    /** Rows 0-4 of the seed hold every status, both types and the four categories. */
    @Test
    public void rowsShowStatusLabelAndColourTypeAndCategoryIcon() {
        Phone phone = Resident.maintenanceList();
        RecyclerView list = (RecyclerView) phone.view("rvMaintenanceItems");
        // Each entry holds a row's status label, status colour, type title and category icon, for
        // positions 0 to 4.
        Object[][] expected = {
                {R.string.maintenance_status_new, R.color.science_blue, R.string.maintenance_ordinary, R.drawable.icon_garden},
                {R.string.maintenance_status_working, R.color.anzac, R.string.maintenance_ordinary, R.drawable.icon_water},
                {R.string.maintenance_status_closed, R.color.apple, R.string.maintenance_ordinary, R.drawable.icon_power},
                {R.string.maintenance_status_working, R.color.anzac, R.string.maintenance_extraordinary, R.drawable.icon_elevator},
                {R.string.maintenance_status_canceled, R.color.brick_red, R.string.maintenance_ordinary, R.drawable.icon_garden},
        };
        for (int i = 0; i < expected.length; i++) {
            // A fresh holder of view type 0 for each position keeps one row's state from leaking
            // into the next check.
            MaintenanceItemsAdapter.MaintenanceItemsViewHolder row = (MaintenanceItemsAdapter.MaintenanceItemsViewHolder)
                    list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            String at = "row " + i;
            assertEquals(at, list.getContext().getString((Integer) expected[i][0]), row.tvStatus.getText().toString());
            // The status colour is read from the label's GradientDrawable colour state list, as on
            // the detail screen.
            assertEquals(at, ContextCompat.getColor(list.getContext(), (Integer) expected[i][1]),
                    ((GradientDrawable) row.tvStatus.getBackground()).getColor().getDefaultColor());
            assertEquals(at, list.getContext().getString((Integer) expected[i][2]), row.tvTitle.getText().toString());
            // Robolectric's shadow bitmap records the resource it was decoded from, which
            // identifies the category icon without comparing pixels.
            assertEquals(at, expected[i][3], shadowOf(((BitmapDrawable) row.ivType.getDrawable()).getBitmap()).getCreatedFromResId());
        }
    }
}
