/*
 * Fills in and sends new maintenance requests, started either from the list or from the buildings
 * screen. Photos come from the camera or the gallery after a chain of permission prompts. Each
 * successful send is checked by the success toast, the screen it returns to, and the gallery
 * counter of the new request, whose total is the number of photos uploaded. Other cases cover a
 * refused permission, the three-photo limit, removing a photo, a gallery provider that returns no
 * file path, a failed photo upload and the required fields.
 */
package com.galtaren.semplice.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.TextView;

import com.galtaren.semplice.building.BuildingsActivity;

import backend.Backend;
import device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 15: a new maintenance request (MaintenanceNewActivity), with photos. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceNewTest {

    /**
     * Opens the new-request form from the maintenance list and fills its two text fields; photos
     * and sending are left to each test.
     */
    private static Phone newRequest(String title, String message) {
        Phone phone = Resident.maintenanceList();
        phone.step("tap flActionItem");
        phone.step("type etCausal " + title);
        phone.step("type etMoreInfo " + message);
        return phone;
    }

    /** Sends, then opens the new request (first row of the list) and its gallery: "1/n". */
    private static String sendAndCountPhotos(Phone phone, String title) {
        phone.step("tap llAddMaintenance");
        // Both the success toast and the return to the list must follow the send before the new
        // row is opened.
        assertEquals("Segnalazione inviata con successo", ShadowToast.getTextOfLatestToast());
        assertEquals(MaintenanceActivity.class, phone.activity().getClass());
        phone.step("tap " + title);
        // ivImg1 opens the gallery at the first image, so the counter reads 1/n, where n is the
        // number of photos the request kept.
        phone.step("tap ivImg1");
        return ((TextView) phone.view("tvPagecounter")).getText().toString();
    }

    @Test
    public void cameraAndGalleryPhotosAreUploaded() {
        Phone phone = newRequest("Vetro rotto", "Il vetro del portone è rotto");
        phone.step("tap llCapturePhotos");
        phone.step("allow");
        phone.step("allow");
        // Three permission prompts come in a row; only after the third is the camera intent sent.
        assertTrue(phone.step("allow").contains("other app: android.media.action.IMAGE_CAPTURE"));
        phone.step("photo");
        phone.step("tap llCapturePhotos");
        // The second time a chooser offers camera or gallery, and the gallery is picked.
        phone.step("tap Scegli dalla galleria");
        phone.step("photo");

        // One camera photo and one gallery photo, so the request's gallery shows 1/2.
        assertEquals("1/2", sendAndCountPhotos(phone, "Vetro rotto"));
    }

    /** A denied permission ends the chain; a fourth photo is refused; a removed photo isn't uploaded. */
    @Test
    public void permissionsAtMostThreePhotosAndRemoval() {
        Phone phone = newRequest("Perdita", "Acqua dal soffitto");
        phone.step("tap llPlaceholders");
        // Denying the first prompt ends the chain, so no camera app is launched.
        assertFalse(phone.step("deny").contains("other app"));
        phone.step("tap llPlaceholders");
        phone.step("allow");
        phone.step("allow");
        phone.step("allow");
        phone.step("photo");
        // Two more camera photos bring the total to three, the limit.
        for (int i = 0; i < 2; i++) {
            phone.step("tap llCapturePhotos");
            phone.step("tap Scatta una foto");
            phone.step("photo");
        }
        phone.step("tap llCapturePhotos");
        // A fourth tap only shows the limit toast.
        assertEquals("Puoi allegare al massimo tre immagini", ShadowToast.getTextOfLatestToast());

        phone.step("tap ivCancelCapturedImg2");
        // Removing the second photo takes its preview out of the tree, leaving two photos to
        // upload.
        assertNull(phone.view("ivCapturedImg2"));
        assertEquals("1/2", sendAndCountPhotos(phone, "Perdita"));
    }

    /** A gallery that gives no file path adds no photo and doesn't crash; an upload the server fails is shown, not closed as sent. */
    @Test
    public void galleryWithoutPathAndFailedUpload() {
        Phone phone = newRequest("Vetro rotto", "Il vetro del portone è rotto");
        phone.step("tap llCapturePhotos");
        phone.step("allow");
        phone.step("allow");
        phone.step("allow");
        phone.step("photo");
        phone.step("tap llCapturePhotos");
        phone.step("tap Scegli dalla galleria");
        // Registers the test provider under the authority that the result URI names, so the app's
        // query reaches it.
        Robolectric.buildContentProvider(NoPathGallery.class).create("gallery.nopath");
        // The gallery's answer is delivered straight to the activity as the result of an image
        // ACTION_PICK, with a content URI that the provider maps to no path.
        shadowOf(phone.activity()).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.nopath/1")));
        phone.step("wait 0");
        // No second preview means the pathless image was dropped instead of added.
        assertNull(phone.view("ivCapturedImg2"));

        // Only POSTs to the captures endpoint fail, so the photo upload is what breaks.
        Backend.failRequests("POST .*/captures");
        phone.step("tap llAddMaintenance");
        phone.step("wait 2100");
        assertEquals("Invio delle foto non riuscito, riprova", ShadowToast.getTextOfLatestToast());
        // The form stays open instead of closing as sent.
        assertEquals(MaintenanceNewActivity.class, phone.activity().getClass());
    }

    /** A gallery app's provider that gives no file path (a null _data), as many do on recent Android. */
    public static class NoPathGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the requested columns and one row of all-null values, so any
            // column the app reads, such as _data, comes back null.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }
        /**
         * Only query and getType answer anything; insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** From Buildings' report: the fields are required; no photos still toasts and closes; the spinner picks the building. */
    @Test
    public void reportFromBuildingsWithoutPhotos() {
        Phone phone = Resident.signedIn();
        phone.step("tap tvReport");
        // Picks the spinner's entry at index 1, the building the request is filed under.
        phone.step("select sCondominium 1");
        phone.step("type etCausal Citofono");
        phone.step("tap llAddMaintenance");
        // Sending with the description still empty is refused, and the form stays open.
        assertEquals("Compila tutti i campi obbligatori", ShadowToast.getTextOfLatestToast());
        assertEquals(MaintenanceNewActivity.class, phone.activity().getClass());

        phone.step("type etMoreInfo Non suona");
        phone.step("tap llAddMaintenance");
        assertEquals("Segnalazione inviata con successo", ShadowToast.getTextOfLatestToast());
        // Started from the buildings screen, the form returns there after sending, even with no
        // photos.
        assertEquals(BuildingsActivity.class, phone.activity().getClass());

        phone.step("tap Condominio Aurora");
        phone.step("tap rlMaintenance");
        // The request is listed first in that building's maintenances as new and ordinary; the
        // trailing bar leaves its date unchecked.
        assertTrue(phone.screen().contains("[0] Nuova | Manutenzione ordinaria | Citofono |"));
    }
}
