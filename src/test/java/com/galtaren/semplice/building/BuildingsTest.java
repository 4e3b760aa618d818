package com.galtaren.semplice.building;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtaren.semplice.AccountSteps;
import com.galtaren.semplice.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import device.Phone;

/** Job 8: after log-in, devices, tokens and the resident's buildings (an invitation: InvitationTest). */
@RunWith(RobolectricTestRunner.class)
public class BuildingsTest {

    private Phone phone;

    @Before
    public void start() {
        phone = AccountSteps.atAuth();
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
    public void noBuildingsShowsTheNoBuildingsText() {
        assertEquals(List.of(), buildingsOf("giulia.bianchi@example.com", "Giulia2024"));
        assertEquals(View.VISIBLE, phone.activity().findViewById(R.id.tvNoBuildings).getVisibility());
    }
}
