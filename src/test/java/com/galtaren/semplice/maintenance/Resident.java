package com.galtaren.semplice.maintenance;

import device.Phone;

/** Mario Rossi on a freshly booted phone, against a freshly seeded back end. */
final class Resident {

    private Resident() {}

    /** Signed in: the Buildings screen. */
    static Phone signedIn() {
        backend.Backend.reset();
        Phone phone = new Phone();
        phone.boot();
        phone.launch();
        phone.step("wait 2500");
        phone.step("type etEmail mario.rossi@example.com");
        phone.step("type etPassword Tigli2024");
        phone.step("tap bLogIn");
        return phone;
    }

    /** Residenza I Tigli's maintenance list (building 1, 13 requests). */
    static Phone maintenanceList() {
        Phone phone = signedIn();
        phone.step("tap Residenza I Tigli");
        phone.step("tap rlMaintenance");
        return phone;
    }
}
