/*
 * Drives a building's documents screen through the simulated phone, whose steps return a text dump
 * of the screen. Folders and files are listed, and file rows are checked for the icon bitmap that
 * matches their extension. The folder header goes back up a level, and pull to refresh reloads the
 * list. Tapping a file asks for storage permission, downloads it into the shared download folder
 * and hands a content URI to another app. Further cases cover an offline first load, a quick
 * double back, a failed download, two concurrent downloads, recycled rows of both lists and the
 * apartment picker that changes the documents' scope.
 */
package com.galtaren.semplice.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtaren.semplice.AccountSteps;
import com.galtaren.semplice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.Backend;
import device.Phone;

/** Job 16: documents of the building and its apartments; a file is downloaded and opened. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * Set by each test, either through openDocuments or by its own sign-in; the helpers below read
     * it.
     */
    private Phone phone;

    /** Signs in as Mario Rossi and opens the documents of Residenza I Tigli. */
    private String openDocuments() {
        phone = AccountSteps.signedIn("mario.rossi@example.com", "Tigli2024");
        phone.step("tap Residenza I Tigli");
        // Returns the screen dump after the documents open, which the first test inspects.
        return phone.step("tap rlDocuments");
    }

    /** The row of this list showing this name. */
    private View row(String list, String name) {
        // Searches only the children the RecyclerView has laid out, so a row scrolled off screen
        // is reported as not shown.
        RecyclerView rows = (RecyclerView) phone.view(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) return row;
        }
        throw new AssertionError(name + " not shown in " + list);
    }

    /** The icon of a file row: the drawable it was loaded from, 0 for none. */
    private int icon(String name) {
        // The ImageView keeps no resource id, so the shown bitmap is compared pixel for pixel with
        // each candidate icon decoded afresh; 0 means no drawable, and -1 means a drawable that
        // matches none of the four icons.
        Drawable shown = ((ImageView) row("rvDocuments", name).findViewById(R.id.ivFile)).getDrawable();
        if (shown == null) return 0;
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        for (int id : new int[] {R.drawable.icon_file_pdf, R.drawable.icon_file_xls, R.drawable.icon_file_doc, R.drawable.icon_file_zip}) {
            if (bitmap.sameAs(BitmapFactory.decodeResource(phone.activity().getResources(), id))) return id;
        }
        return -1;
    }

    /** Whether the apartment picker marks this row as the current scope. */
    private boolean marked(String name) {
        // An apartment row counts as marked when its right arrow is visible; the recycled-row test
        // also checks that the arrow goes back to GONE.
        return row("rvApartments", name).findViewById(R.id.ivArrowRight).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsFoldersAndFilesOpensAFileWithItsType() throws Exception {
        String screen = openDocuments();
        // Rows appear in the dump as "[index] name", and files carry " | " and their size after
        // the name; here the first folder is at index 0 and the PDF at index 3.
        assertTrue(screen, screen.contains("DocumentActivity") && screen.contains("[0] Verbali")
                && screen.contains("[3] Regolamento condominiale.pdf | 116"));
        assertEquals(R.drawable.icon_file_pdf, icon("Regolamento condominiale.pdf"));
        assertEquals(R.drawable.icon_file_zip, icon("Archivio fatture 2023.zip"));

        phone.step("tap Verbali");
        screen = phone.step("tap Assemblee 2024");
        // Two folder levels down, the header label names the current folder.
        assertTrue(screen, screen.contains("tvExploreResources: Assemblee 2024") && screen.contains("Preventivo facciata.doc | 92"));
        assertEquals(R.drawable.icon_file_doc, icon("Preventivo facciata.doc"));
        // A header tap climbs one level, back to the parent folder's list.
        screen = phone.step("tap rlHeaderExploreResources");
        assertTrue(screen, screen.contains("tvExploreResources: Verbali") && screen.contains("[2] Assemblee 2025"));
        screen = phone.step("tap Assemblee 2025");
        // An empty folder shows the empty-list text and leaves no RecyclerView in the tree.
        assertTrue(screen, screen.contains("tvEmptyList: ") && !screen.contains("rvDocuments"));
        phone.step("tap rlHeaderExploreResources");
        // Two more taps climb from the empty folder to the root, where neither the folder header
        // nor the empty text is shown.
        screen = phone.step("tap rlHeaderExploreResources");
        assertFalse(screen, screen.contains("tvExploreResources") || screen.contains("tvEmptyList"));
        // Pull to refresh at the root reloads the top-level list, with the second folder at index
        // 1.
        screen = phone.step("refresh srRefreshReloadDocuments");
        assertTrue(screen, screen.contains("[1] Bilanci"));
        phone.step("tap Bilanci");
        assertEquals(R.drawable.icon_file_xls, icon("Riparto spese 2024.xls"));
        phone.step("tap rlHeaderExploreResources");

        // Opening a file first asks for storage permission; only after allow is the file
        // downloaded and offered to a viewer.
        screen = phone.step("tap Regolamento condominiale.pdf");
        assertTrue(screen, screen.contains("permission asked: android.permission.WRITE_EXTERNAL_STORAGE"));
        screen = phone.step("allow");
        // The content URI percent-encodes each space, while the file on disk keeps the plain name
        // under the device's sdcard download folder.
        assertTrue(screen, screen.contains("-> other app: VIEW content://com.galtaren.semplice.provider/downloads/"
                + "Regolamento%20condominiale.pdf type=application/pdf"));
        File file = new File("target/device/sdcard/Download/semplice_folder/Regolamento condominiale.pdf");
        // The downloaded bytes, read as UTF-8, must equal the seeded document exactly.
        assertEquals("Regolamento del condominio Residenza I Tigli.\nArt. 1 - Le parti comuni...\n"
                + "Art. 2 - Orari di silenzio: 13-15 e 22-7.\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** A pull to refresh when no list came yet (offline); the back-to-parent header tapped twice before the parent's list. */
    @Test
    public void refreshBeforeAnyListAndQuickDoubleBack() {
        phone = AccountSteps.signedIn("mario.rossi@example.com", "Tigli2024");
        phone.step("tap Residenza I Tigli");
        // The documents open while offline, so the screen shows before any list has arrived; the
        // connection comes back before the refresh, which must then fill the list.
        AccountSteps.online(false);
        phone.step("tap rlDocuments");
        AccountSteps.online(true);
        String screen = phone.step("refresh srRefreshReloadDocuments");
        assertTrue(screen, screen.contains("[0] Verbali"));

        phone.step("tap Verbali");
        // The first back tap is a bare performClick rather than a step, and the second tap follows
        // at once; the test passes only if the dump ends at the root with no "step failed".
        phone.view("rlHeaderExploreResources").performClick();
        screen = phone.step("tap rlHeaderExploreResources");
        assertFalse(screen, screen.contains("step failed") || screen.contains("tvExploreResources"));
        assertTrue(screen, screen.contains("[0] Verbali"));
    }

    /** A download the server fails opens no viewer; two files tapped one after the other open each its own. */
    @Test
    public void failedDownloadAndTwoDownloadsAtOnce() throws Exception {
        openDocuments();
        phone.step("tap Regolamento condominiale.pdf");
        // A successful first download comes before the failure below, so the failure is not the
        // screen's first download.
        assertTrue(phone.step("allow").contains("other app: VIEW"));
        // From here every GET on the file endpoint fails, so the zip's download fails; the pattern
        // is reset to null before the concurrent case.
        Backend.failRequests("GET .*/file\\?.*");
        String screen = phone.step("tap Archivio fatture 2023.zip");
        assertFalse(screen, screen.contains("other app"));
        // The failure shows the app's generic oops toast instead of opening a viewer.
        assertEquals(phone.activity().getString(R.string.oops), ShadowToast.getTextOfLatestToast());
        Backend.failRequests(null);

        File second = new File("target/device/sdcard/Download/semplice_folder/Archivio fatture 2023.zip");
        // Deleting the zip first lets its appearance on disk signal that the second download has
        // begun.
        second.delete();
        // Both rows are clicked back to back outside of steps, and permission was granted earlier
        // in this test, so the two downloads are in flight together.
        row("rvDocuments", "Regolamento condominiale.pdf").performClick();
        row("rvDocuments", "Archivio fatture 2023.zip").performClick();
        // The app's looper waits until the second download has begun; then the first one's answer is read.
        for (int i = 0; i < 1000 && !second.exists(); i++) Thread.sleep(10);
        screen = phone.step("wait 0");
        // The dump must hold a viewer launch for each file's own URI, not two for the same file.
        assertTrue(screen, screen.contains("provider/downloads/Regolamento%20condominiale.pdf")
                && screen.contains("provider/downloads/Archivio%20fatture%202023.zip"));
    }

    /** A recycled row: a file row that showed a PDF shows no icon for an image; a marked apartment row shows another unmarked. */
    @Test
    public void recycledRowsShowTheirOwnIconAndMark() {
        openDocuments();
        RecyclerView list = (RecyclerView) phone.view("rvDocuments");
        // A holder of view type 1 is made by hand and bound to position 3, the PDF, outside the
        // list's own recycling.
        RecyclerView.ViewHolder file = list.getAdapter().createViewHolder(list, 1);
        list.getAdapter().bindViewHolder(file, 3);
        // The step lets the icon load, so the PDF icon is set before the holder is reused.
        phone.step("wait 0");
        ImageView icon = file.itemView.findViewById(R.id.ivFile);
        assertNotNull(icon.getDrawable());
        phone.step("tap Foto");
        list = (RecyclerView) phone.view("rvDocuments");
        // Rebinding the same holder to an image file at position 0 of another folder must clear
        // the PDF's icon, not keep it.
        list.getAdapter().bindViewHolder(file, 0);
        phone.step("wait 0");
        assertEquals("Facciata nord.jpg", ((TextView) file.itemView.findViewById(R.id.tvName)).getText().toString());
        assertNull(icon.getDrawable());

        phone.step("tap rlHeader");
        list = (RecyclerView) phone.view("rvApartments");
        // The holder is bound first to position 0, the current scope, which shows the arrow, then
        // to position 2, which must hide the arrow and carry no background left from the marked
        // row.
        RecyclerView.ViewHolder apartment = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(apartment, 0);
        assertEquals(View.VISIBLE, apartment.itemView.findViewById(R.id.ivArrowRight).getVisibility());
        list.getAdapter().bindViewHolder(apartment, 2);
        assertEquals(View.GONE, apartment.itemView.findViewById(R.id.ivArrowRight).getVisibility());
        assertNull(apartment.itemView.getBackground());
    }

    @Test
    public void apartmentIsPickedMarkedAndLeftAndItsFilesOpen() {
        openDocuments();
        String screen = phone.step("tap rlHeader");
        // The building itself is row 0, and the apartments follow with their description after the
        // name.
        assertTrue(screen, screen.contains("[0] Residenza I Tigli | Via dei Tigli 12") && screen.contains("[3] Interno 3 | 3a 2 piano"));
        assertTrue(marked("Residenza I Tigli") && !marked("Interno 2"));
        screen = phone.step("tap Interno 2");
        // Picking an apartment changes the scope: its description and only its files are listed,
        // and the building's folders are gone.
        assertTrue(screen, screen.contains("tvCondominiumDescription: Interno 2 2 1 PIANO") && screen.contains("[0] Planimetria interno 2.pdf | 66")
                && !screen.contains("Verbali"));
        phone.step("tap rlHeader");
        assertTrue(marked("Interno 2") && !marked("Residenza I Tigli"));
        // flActionItem closes the picker and keeps the picked scope, so the same apartment's files
        // show again.
        screen = phone.step("tap flActionItem");
        assertTrue(screen, screen.contains("Interno 2 2 1 PIANO") && screen.contains("[0] Planimetria interno 2.pdf"));

        phone.step("tap Planimetria interno 2.pdf");
        // A denied permission neither downloads nor opens the file, and the next tap asks again.
        screen = phone.step("deny");
        assertFalse(screen, screen.contains("other app"));
        File file = new File("target/device/sdcard/Download/semplice_folder/Planimetria interno 2.pdf");
        assertFalse(file.exists());
        phone.step("tap Planimetria interno 2.pdf");
        screen = phone.step("allow");
        assertTrue(screen, screen.contains("VIEW content://com.galtaren.semplice.provider/downloads/Planimetria%20interno%202.pdf type=application/pdf"));
        // The stored file holds the 66 bytes that the list showed as its size.
        assertEquals(66, file.length());

        phone.step("tap rlHeader");
        // Choosing the building row again returns to the building scope and its folders.
        screen = phone.step("tap Residenza I Tigli");
        assertTrue(screen, screen.contains("tvCondominiumDescription: Via dei Tigli 12") && screen.contains("[0] Verbali"));
    }
}
