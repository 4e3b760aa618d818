/*
 * Landing screen listing the user's buildings. onCreate records the device's Android id and the
 * OneSignal user id, then starts a chain of requests in which each step is sent from onSuccess of
 * the step before. The chain registers the device, sends the push token, accepts a stored
 * invitation if there is one, and loads the buildings. The failure handlers report through
 * Utilities and hide the spinner without sending the next request, so the chain stops at the
 * failed step. The buildings and invitation requests are cancelled on pause or stop and sent again
 * on resume.
 */
package com.galtaren.semplice.building;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.galtaren.semplice.R;
import com.galtaren.semplice.SplashActivity;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.JsonGetRequest;
import com.galtaren.semplice.api.JsonPostRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.maintenance.MaintenanceNewActivity;
import com.galtaren.semplice.profile.ProfileActivity;
import com.galtaren.semplice.utils.NonScrollableListView;
import com.galtaren.semplice.utils.Preferences;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;
import com.galtaren.semplice.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BuildingsActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * The request ids differ so that onSuccess can tell the four replies apart.
     * PROFILE_ACTIVITY_FOR_RESULT is a separate activity request code.
     */
    private final static int BUILDINGS_REQUEST_ID = 0;
    private static final int DEVICES_REQUEST_ID = 2;
    private static final int INVITATIONS_ACCEPT_REQUEST_ID = 4;
    private final static int PROFILE_ACTIVITY_FOR_RESULT = 1;
    public static final String BUILDINGS_ACTIVITY_TAG = "BuildingsActivity";
    private static final int TOKENS_REQUEST_ID = 3;
    /**
     * Held so that onPause and onStop can cancel, and onResume can spot a cancelled buildings or
     * invitation request. The devices and tokens tasks are stored, but nothing here cancels them.
     */
    private AsyncTask asyncTaskBuildings;
    private AsyncTask asyncTaskDevices;
    private AsyncTask asyncTaskInvitations;
    private AsyncTask asyncTaskTokens;
    /**
     * Set from the buildings reply. The same list backs the adapter, so a row's position indexes
     * it directly.
     */
    private ArrayList<Building> buildings;
    private BuildingsAdapter buildingsAdapter;
    private FrameLayout flActionItem;
    private String deviceId;
    private String deviceToken;
    /**
     * Read from Preferences once in onCreate. _apiInvitationAccept clears the stored copy, but
     * this field keeps the id, so a resend from onResume still carries it.
     */
    private String invitationId;
    private ImageView ivActionItem;
    private NonScrollableListView lvCondominium;
    private ProgressBar pbLoading;
    private RelativeLayout toolbarMaterial;
    private SanFranciscoProRegularTextView tvNoBuildings;
    private SanFranciscoProBoldTextView tvTitle;
    private SanFranciscoProBoldTextView tvReport;
    private ScrollView svMain;
    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_building);

        toolbarMaterial = findViewById(R.id.toolbarMaterialDefault);
        ivActionItem = toolbarMaterial.findViewById(R.id.ivActionItem);
        ivActionItem.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_profile));
        flActionItem = findViewById(R.id.flActionItem);
        tvTitle = toolbarMaterial.findViewById(R.id.tvTitle);
        tvReport = findViewById(R.id.tvReport);

        lvCondominium = findViewById(R.id.lvBuildings);
        pbLoading = findViewById(R.id.pbLoading);
        tvNoBuildings = findViewById(R.id.tvNoBuildings);
        svMain = findViewById(R.id.svMain);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        tvTitle.setVisibility(View.GONE);

        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        // The Android id goes to the devices endpoint. The OneSignal user id is sent later as the
        // token.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceToken = status.getSubscriptionStatus().getUserId();
        invitationId = Preferences.getInvitationId(this);

        // Both values are also saved to Preferences.
        Preferences.setDeviceId(this, deviceId);
        Preferences.setDeviceToken(this, deviceToken);

        flActionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuildingsActivity.this, ProfileActivity.class);

                // Started for a result so that onActivityResult can react when the profile screen
                // closes.
                startActivityForResult(intent, PROFILE_ACTIVITY_FOR_RESULT);
            }
        });

        lvCondominium.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Gson gson;
                Bundle bundle;
                Intent intent = new Intent(BuildingsActivity.this, BuildingDetailActivity.class);

                gson = new Gson();
                bundle = new Bundle();
                // position indexes buildings, the list the adapter shows.
                bundle.putString("BuildingJSON", gson.toJson(buildings.get(position)));
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        tvReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                Gson gson;
                ArrayList<Building> buildingList = new ArrayList<>();
                Bundle bundle;

                intent = new Intent(BuildingsActivity.this, MaintenanceNewActivity.class);

                // Copies each building keeping only its id and name, with the other seven
                // constructor fields null, so the new-maintenance screen gets a short JSON list.
                for (Building building : buildings) {
                    Building aBuilding = new Building(building.getBuildingId(),
                            building.getName(),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);
                    buildingList.add(aBuilding);
                }

                gson = new Gson();
                bundle = new Bundle();
                // The list goes under the same BuildingJSON key the detail screen uses for a
                // single building, but here it holds an array. This activity's tag is passed as
                // activityCaller.
                bundle.putString("BuildingJSON", gson.toJson(buildingList));
                bundle.putString("activityCaller", BUILDINGS_ACTIVITY_TAG);

                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        // Tapping the empty-state message opens the service's website in a browser.
        tvNoBuildings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://condo-portal.example"));
                startActivity(intent);
            }
        });

        // First link of the request chain. Each later step starts from onSuccess.
        _apiDevices();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An invitation or buildings request that onPause or onStop cut short is sent again.
        if (asyncTaskInvitations != null && asyncTaskInvitations.isCancelled()) {
            _apiInvitationAccept(invitationId);
        }

        if (asyncTaskBuildings != null && asyncTaskBuildings.isCancelled()) {
            _apiBuildings();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only unfinished tasks are cancelled. A finished task therefore never reads as cancelled
        // in onResume, and it is not sent again.
        if (asyncTaskBuildings != null && asyncTaskBuildings.getStatus() != AsyncTask.Status.FINISHED) {
            asyncTaskBuildings.cancel(true);
        }

        if (asyncTaskInvitations != null && asyncTaskInvitations.getStatus() != AsyncTask.Status.FINISHED) {
            asyncTaskInvitations.cancel(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same check as in onPause. A task already cancelled there is cancelled again with no
        // further effect.
        if (asyncTaskBuildings != null && asyncTaskBuildings.getStatus() != AsyncTask.Status.FINISHED) {
            asyncTaskBuildings.cancel(true);
        }

        if (asyncTaskInvitations != null && asyncTaskInvitations.getStatus() != AsyncTask.Status.FINISHED) {
            asyncTaskInvitations.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the profile screen restarts from the splash screen and closes this
        // one. Other results leave the list as it is.
        if (requestCode == PROFILE_ACTIVITY_FOR_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                startActivity(new Intent(this, SplashActivity.class));
                finish();
            }
        }
    }

    /**
     * API CALLS
     */
    private void _apiBuildings() {
        Uri.Builder uri = new Uri.Builder();
        // Path condominium/v1/buildings, with no query. The reply is parsed as Building items.
        uri.scheme("https").authority("api.condo-portal.example")
                .appendPath("condominium")
                .appendPath("v1")
                .appendPath("buildings");

        JsonGetRequest request = new JsonGetRequest(uri, null);

        // Kept so that onPause and onStop can cancel it and onResume can send it again.
        asyncTaskBuildings = APIAsyncTask.doRequest(this, request, Building.class, this, BUILDINGS_REQUEST_ID, true, settings);
    }

    public void _apiDevices() {
        Uri.Builder uri = new Uri.Builder();
        // The device, token and invitation endpoints sit under v1/Profiles/Me, without the
        // condominium segment the buildings path uses.
        uri.scheme("https").authority("api.condo-portal.example")
                .appendPath("v1")
                .appendPath("Profiles")
                .appendPath("Me")
                .appendPath("devices");

        Map<String, Object> data = new HashMap<>();
        // The body is a one-key JSON map. Object.class is passed because only whether the call
        // succeeds is used.
        data.put("deviceID", deviceId);

        JsonPostRequest request = new JsonPostRequest(uri, data);
        asyncTaskDevices = APIAsyncTask.doRequest(this, request, Object.class, this, DEVICES_REQUEST_ID, true, settings);
    }

    public void _apiTokens() {
        Uri.Builder uri = new Uri.Builder();
        uri.scheme("https").authority("api.condo-portal.example")
                .appendPath("v1")
                .appendPath("Profiles")
                .appendPath("Me")
                .appendPath("tokens");

        Map<String, Object> data = new HashMap<>();
        // The token value is the OneSignal user id read in onCreate.
        data.put("deviceToken", deviceToken);

        JsonPostRequest request = new JsonPostRequest(uri, data);
        asyncTaskTokens = APIAsyncTask.doRequest(this, request, Object.class, this, TOKENS_REQUEST_ID, true, settings);
    }

    private void _apiInvitationAccept(String invitation) {
        // The stored invitation is cleared before the request is sent, so a failed request is not
        // tried again; one cut short by leaving the screen is sent again from onResume.
        Preferences.setInvitationId(this, "");

        Uri.Builder uri = new Uri.Builder();
        uri.scheme("https").authority("api.condo-portal.example")
                .appendPath("v1")
                .appendPath("Profiles")
                .appendPath("Me")
                .appendPath("invitations");

        Map<String, Object> data = new HashMap<>();
        // The body carries the invitation under "id".
        data.put("id", invitation);

        JsonPostRequest request = new JsonPostRequest(uri, data);
        asyncTaskInvitations = APIAsyncTask.doRequest(this, request, Object.class, this, INVITATIONS_ACCEPT_REQUEST_ID, true, settings);
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        switch (requestId) {
            // The cast relies on Building.class having been passed to doRequest. The spinner is
            // hidden whatever the outcome, and a null or empty list shows the no-buildings message
            // in place of the scroll view.
            case BUILDINGS_REQUEST_ID:
                buildings = (ArrayList<Building>) response.getResponseItems();
                pbLoading.setVisibility(View.GONE);

                if (buildings != null && buildings.size() > 0) {
                    buildingsAdapter = new BuildingsAdapter(buildings, this);
                    lvCondominium.setAdapter(buildingsAdapter);
                    svMain.setVisibility(View.VISIBLE);
                    tvNoBuildings.setVisibility(View.GONE);
                } else {
                    svMain.setVisibility(View.GONE);
                    tvNoBuildings.setVisibility(View.VISIBLE);
                }
                break;
            case DEVICES_REQUEST_ID:
                // The token is sent only after the device is registered.
                _apiTokens();

                break;
            case TOKENS_REQUEST_ID:
                // When onCreate found a stored invitation id, the invitation is accepted first,
                // and the buildings request goes out only after that succeeds.
                if (!TextUtils.isEmpty(invitationId)) {
                    _apiInvitationAccept(invitationId);
                } else {
                    _apiBuildings();
                }

                break;
            case INVITATIONS_ACCEPT_REQUEST_ID:
                // Re-call endpoint to return all buildings of the user
                _apiBuildings();

                break;
        }
    }

    @Override
    public void onConnectionUnvailable() {
        // Like the other error handlers, this hides the spinner and starts no further request, so
        // the chain stops here.
        Utilities.getToastInternetConnectionError(this);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        Utilities.onFailureAction(this, response);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        Utilities.onForbiddenAction(this);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        Utilities.onUnauthorizedResponse(this, response, settings);
        pbLoading.setVisibility(View.GONE);
    }
}
