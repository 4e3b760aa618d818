/*
 * Opens a maintenance request from the resident's list and checks the detail screen field by
 * field, including the status header's label, its background colour and three thumbnails. Tapping
 * a thumbnail opens the gallery pager at that image, with an "n/total" counter. A second case
 * finds a taken-in-charge request by search and checks that it has no attachments section.
 */
package com.galtaren.semplice.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtaren.semplice.R;
import com.galtaren.semplice.utils.ImageGalleryActivity;

import device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the maintenance detail (MaintenanceDetailActivity) and its gallery (ImageGalleryActivity). */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceDetailTest {

    /**
     * Reads a TextView by its id name; the cast fails loudly if that view is not a TextView.
     */
    private static String text(Phone phone, String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    @Test
    public void sectionsThumbnailsAndGallery() {
        Phone phone = Resident.maintenanceList();
        // The closed request is only reachable after this scroll.
        phone.step("scroll rvMaintenanceItems");
        phone.step("tap Perdita in cantina");

        assertEquals(MaintenanceDetailActivity.class, phone.activity().getClass());
        assertEquals("Chiusa", text(phone, "tvStatusHeader"));
        // The header's colour is read from its GradientDrawable's colour state list and must equal
        // the closed-status colour.
        assertEquals(ContextCompat.getColor(phone.activity(), R.color.apple),
                ((GradientDrawable) phone.view("tvStatusHeader").getBackground()).getColor().getDefaultColor());
        assertEquals("Manutenzione straordinaria", text(phone, "tvMaintenanceTitle"));
        assertEquals("Perdita in cantina", text(phone, "tvCausal"));
        assertEquals("Mario Rossi", text(phone, "tvReportedBy"));
        assertEquals("Idraulica Moretti", text(phone, "tvContractedBy"));
        assertEquals("Chiusa", text(phone, "tvStatus"));
        assertEquals("Perdita d'acqua dal tubo principale in cantina, urgente.", text(phone, "tvMoreInfo"));
        for (String thumbnail : new String[] {"ivImg1", "ivImg2", "ivImg3"}) {
            assertNotNull(thumbnail, ((ImageView) phone.view(thumbnail)).getDrawable());
        }

        phone.step("tap ivImg2");
        assertEquals(ImageGalleryActivity.class, phone.activity().getClass());
        // The pager counts from zero, so the second thumbnail opens item 1 while the counter shows
        // 2/3.
        assertEquals(1, ((ViewPager) phone.view("pager")).getCurrentItem());
        assertEquals("2/3", text(phone, "tvPagecounter"));

        // Back on the detail, the captures are downloaded again: the gallery still has three.
        phone.step("back");
        phone.step("tap ivImg3");
        // After coming back there are still three images, and the third thumbnail opens at 3/3.
        assertEquals("3/3", text(phone, "tvPagecounter"));
    }

    /** Taken in charge: the list says "working", the detail's header and status say so; no captures, no attachments. */
    @Test
    public void takenInChargeWithoutCaptures() {
        Phone phone = Resident.maintenanceList();
        phone.step("type etSearch ammodernamento");
        // Typing alone starts no search; the keyboard action submits the query.
        phone.step("ime etSearch");
        phone.step("tap Ammodernamento ascensore");

        assertEquals("Presa in carico", text(phone, "tvStatusHeader"));
        assertEquals("Presa in carico", text(phone, "tvStatus"));
        assertEquals("Ascensori Lombardi S.p.A.", text(phone, "tvContractedBy"));
        // With no captures, the attachments section is not in the view tree at all.
        assertNull(phone.view("llAttachments"));
    }
}
