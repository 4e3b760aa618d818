package com.galtaren.semplice.building;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaren.semplice.R;
import com.galtaren.semplice.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import device.Phone;

/** Job 8: after log-in, devices, tokens (an invitation) and the resident's buildings. */
@RunWith(RobolectricTestRunner.class)
public class BuildingsTest {

    private final Phone phone = new Phone();

    @Before
    public void start() {
        Backend.reset();
        phone.boot();
        phone.launch();
    }

    private List<String> buildingsOf(String email, String password) {
        phone.step("type etEmail " + email);
        phone.step("type etPassword " + password);
        phone.step("tap bLogIn");
        assertTrue(phone.activity() instanceof BuildingsActivity);
        List<String> rows = new ArrayList<>();
        ListView list = (ListView) phone.view("lvBuildings");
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
    public void acceptsAStoredInvitationFirst() {
        Preferences.setInvitationId(RuntimeEnvironment.getApplication(), "5b8f0c1e-7a2d-4c59-9e41-3d6a2f8b9c10");
        assertTrue(buildingsOf("mario.rossi@example.com", "Tigli2024").contains("Roma (Palazzo Verdi)"));
    }

    @Test
    public void noBuildingsShowsTheNoBuildingsText() {
        assertEquals(List.of(), buildingsOf("giulia.bianchi@example.com", "Giulia2024"));
        assertEquals(View.VISIBLE, phone.activity().findViewById(R.id.tvNoBuildings).getVisibility());
    }
}
