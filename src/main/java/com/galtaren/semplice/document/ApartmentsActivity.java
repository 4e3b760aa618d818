/*
 * Shows a building and its apartments as one selectable list and hands the choice back to the
 * screen that opened it. onCreate reads the building JSON and the current apartment id from the
 * intent. It builds one row model for the building followed by one per apartment, and marks as
 * selected the row matching the current scope. ApartmentsAdapter then turns a tap into an activity
 * result, while the close button finishes without setting a result.
 */
package com.galtaren.semplice.document;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.galtaren.semplice.R;
import com.galtaren.semplice.building.Apartment;
import com.galtaren.semplice.building.Building;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.Utilities;

import java.util.ArrayList;

/**
 * Activity per la gestione della lista di apartments di un building.
 */

public class ApartmentsActivity extends AppCompatActivity {
    private AppBarLayout abLayout;
    private RelativeLayout toolbarMaterial;
    private ImageView ivActionItem;
    private SanFranciscoProBoldTextView tvTitle;
    private SanFranciscoProBoldTextView tvCollapsingToolbarTitle;
    private SanFranciscoProBoldTextView tvApartment;
    private FrameLayout flActionItem;
    private RecyclerView rvApartments;
    private ArrayList<ApartmentModelAdapter> items;
    private ApartmentsAdapter apartmentsAdapter;
    private ArrayList<Apartment> apartments;
    /**
     * Id of the apartment currently shown by the caller, as text; null means the building itself
     * is the current scope.
     */
    private String apartmentId;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apartments);

        /* Inizializzazione dei componenti grafici della UI */
        abLayout = findViewById(R.id.abLayout);
        toolbarMaterial = findViewById(R.id.toolbarMaterialDefault);
        ivActionItem = toolbarMaterial.findViewById(R.id.ivActionItem);
        tvTitle = toolbarMaterial.findViewById(R.id.tvTitle);
        tvCollapsingToolbarTitle = findViewById(R.id.tvCollapsingToolbarTitle);
        tvApartment = findViewById(R.id.tvApartment);
        rvApartments = findViewById(R.id.rvApartments);
        flActionItem = findViewById(R.id.flActionItem);

        /* Nasconde la status bar. */
        Utilities.hideStatusBar(this);

        /* Inizializzazione dei componenti grafici con impostazioni di default. */
        toolbarMaterial.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        ivActionItem.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close));
        tvTitle.setTextColor(ContextCompat.getColor(this, R.color.corporate));

        /* Listener per la barra toolbar collapdsing. */
        abLayout.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // Offset 0 means the bar is fully expanded and leaves the title as it was. With a
                // total scroll range of 200, offset -200 counts as collapsed and copies the
                // apartment heading into the toolbar title, while -120 clears it.
                if (offset != 0) {
                    if (Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {
                        tvTitle.setText(tvApartment.getText().toString());
                    } else {
                        tvTitle.setText("");
                    }
                }
            }
        });


        /* Listener al click sul pulsante back della Toolbar. */
        flActionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The exit animation is passed right after finish so the screen slides out
                // downwards; no result is set, so the caller keeps its current scope.
                finish();
                overridePendingTransition(0, R.anim.from_top_to_bottom);
            }
        });

        /* Recupero i dati passati dall' activity padre. */
        Gson gson = new Gson();
        String building = getIntent().getStringExtra("BuildingJSON");
        // Absent when the caller shows the whole building; that null selects the building row
        // below.
        apartmentId = getIntent().getStringExtra("apartmentID");
        Building buildingClass = gson.fromJson(building, Building.class);
        apartments = buildingClass.getApartments();

        /* Inizializzo la lista di apartments. */
        items = new ArrayList<>();

        /* Creo il model con il building. */
        ApartmentModelAdapter modelBuilding = new ApartmentModelAdapter(buildingClass.getBuildingId(), String.format("%s %s",buildingClass.getAddress(), buildingClass.getAddressNumber()),
                buildingClass.getName(), true, apartmentId == null);

        /* Aggiungo il model del building. */
        items.add(modelBuilding);

        /* Aggiungo i model degli appartamenti alla lista. */
        for (Apartment apartment : apartments){
            // The extra is a string, so each numeric id is formatted to text before comparing: an
            // extra of "12" selects only the apartment whose id is 12, and a null extra selects
            // none of them.
            if(apartmentId != null && apartmentId.equals(String.format("%s",apartment.getApartmentId()))){
                // Apartment rows use number and floor joined by a space as their description and
                // are never building rows.
                items.add(new ApartmentModelAdapter(apartment.getApartmentId(), String.format("%s %s", apartment.getNumber(), apartment.getFloor()),
                        apartment.getName(), false, true));
            }else{
                items.add(new ApartmentModelAdapter(apartment.getApartmentId(), String.format("%s %s", apartment.getNumber(), apartment.getFloor()),
                        apartment.getName(), false, false));
            }
        }

        /* Creo l'adapter e lo setto alla RecyclerView. */
        apartmentsAdapter = new ApartmentsAdapter(this, items);
        rvApartments.setAdapter(apartmentsAdapter);


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
