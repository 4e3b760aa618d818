package com.galtaren.semplice.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galtaren.semplice.building.BuildingsActivity;

import device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 15: a new maintenance request (MaintenanceNewActivity), with photos. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceNewTest {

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
        assertEquals("Segnalazione inviata con successo", ShadowToast.getTextOfLatestToast());
        assertEquals(MaintenanceActivity.class, phone.activity().getClass());
        phone.step("tap " + title);
        phone.step("tap ivImg1");
        return ((TextView) phone.view("tvPagecounter")).getText().toString();
    }

    @Test
    public void cameraAndGalleryPhotosAreUploaded() {
        Phone phone = newRequest("Vetro rotto", "Il vetro del portone è rotto");
        phone.step("tap llCapturePhotos");
        phone.step("allow");
        phone.step("allow");
        assertTrue(phone.step("allow").contains("other app: android.media.action.IMAGE_CAPTURE"));
        phone.step("photo");
        phone.step("tap llCapturePhotos");
        phone.step("tap Scegli dalla galleria");
        phone.step("photo");

        assertEquals("1/2", sendAndCountPhotos(phone, "Vetro rotto"));
    }

    /** A denied permission ends the chain; a fourth photo is refused; a removed photo isn't uploaded. */
    @Test
    public void permissionsAtMostThreePhotosAndRemoval() {
        Phone phone = newRequest("Perdita", "Acqua dal soffitto");
        phone.step("tap llPlaceholders");
        assertFalse(phone.step("deny").contains("other app"));
        phone.step("tap llPlaceholders");
        phone.step("allow");
        phone.step("allow");
        phone.step("allow");
        phone.step("photo");
        for (int i = 0; i < 2; i++) {
            phone.step("tap llCapturePhotos");
            phone.step("tap Scatta una foto");
            phone.step("photo");
        }
        phone.step("tap llCapturePhotos");
        assertEquals("Puoi allegare al massimo tre immagini", ShadowToast.getTextOfLatestToast());

        phone.step("tap ivCancelCapturedImg2");
        assertNull(phone.view("ivCapturedImg2"));
        assertEquals("1/2", sendAndCountPhotos(phone, "Perdita"));
    }

    /** From Buildings' report: the fields are required; no photos still toasts and closes; the spinner picks the building. */
    @Test
    public void reportFromBuildingsWithoutPhotos() {
        Phone phone = Resident.signedIn();
        phone.step("tap tvReport");
        phone.step("select sCondominium 1");
        phone.step("type etCausal Citofono");
        phone.step("tap llAddMaintenance");
        assertEquals("Compila tutti i campi obbligatori", ShadowToast.getTextOfLatestToast());
        assertEquals(MaintenanceNewActivity.class, phone.activity().getClass());

        phone.step("type etMoreInfo Non suona");
        phone.step("tap llAddMaintenance");
        assertEquals("Segnalazione inviata con successo", ShadowToast.getTextOfLatestToast());
        assertEquals(BuildingsActivity.class, phone.activity().getClass());

        phone.step("tap Condominio Aurora");
        phone.step("tap rlMaintenance");
        assertTrue(phone.screen().contains("[0] Nuova | Manutenzione ordinaria | Citofono |"));
    }
}
