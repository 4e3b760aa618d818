package com.galtaren.semplice.maintenance;

import com.galtaren.semplice.AccountSteps;

import device.Phone;

/** Mario Rossi on a freshly booted phone, against a freshly seeded back end. */
final class Resident {

    private Resident() {}

    /** Signed in: the Buildings screen. */
    static Phone signedIn() {
        return AccountSteps.signedIn("mario.rossi@example.com", "Tigli2024");
    }

    /** Residenza I Tigli's maintenance list (building 1, 13 requests). */
    static Phone maintenanceList() {
        Phone phone = signedIn();
        phone.step("tap Residenza I Tigli");
        phone.step("tap rlMaintenance");
        return phone;
    }
}
