/*
 * Lets the user choose which push notifications this device gets (news, wall and maintenance) and
 * saves the choice to the server. onCreate loads the current flags with a GET. onSuccess copies
 * them into the three switches and into Preferences, where they become the baseline, and only then
 * attaches the change listeners and the save action. A switch that differs from the baseline
 * lights up the save bar; tapping it sends the switches' states in a PUT to the same URL, and a
 * successful PUT closes the screen. Both requests report back through the APIAsyncTask.Callback
 * methods below, which tell them apart by request id.
 */
package com.galtaren.semplice.profile.notifications;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.galtaren.semplice.R;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.JsonGetRequest;
import com.galtaren.semplice.api.JsonPutRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.utils.Preferences;
import com.galtaren.semplice.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Registered as the callback of both doRequest calls, so every answer, failure or lost connection
 * for either request arrives in the methods of this class.
 */
public class NotificationsActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    // **************
    // CONSTANTS
    // **************

    private static final int NOTIFICATIONS_GET_REQUEST_ID = 0;
    /**
     * Passed to doRequest and handed back to the callbacks, where onSuccess switches on them, so
     * the two values must stay distinct.
     */
    private static final int NOTIFICATIONS_PUT_REQUEST_ID = 1;

    // **************
    // VARIABLES
    // **************

    private SharedPreferences settings;

    // UI
    private RelativeLayout rlPopupDialog;
    /**
     * Serves as the save button. While a PUT runs it is hidden and pbLoading is shown in its
     * place; every error callback swaps the two back.
     */
    private LinearLayout llUpdateNotifications;
    private ProgressBar pbLoading;
    /**
     * sDashboard carries the server's subscribeForWall flag; the other two switches carry the
     * flags named like them.
     */
    private Switch sDashboard;
    private Switch sMaintenances;
    private Switch sNews;

    // ASYNCTASK
    private AsyncTask asyncTaskGetSettingsNotifications;
    /**
     * Kept so onPause can cancel them; onResume checks the GET task's cancelled state to decide
     * whether to load again.
     */
    private AsyncTask asyncTaskPutSettingsNotifications;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configure_notifications);

        // Passed to every doRequest and to the unauthorized handler.
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        llUpdateNotifications = (LinearLayout) findViewById(R.id.llUpdateNotifications);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        sDashboard = (Switch) findViewById(R.id.sDashboard);
        sMaintenances = (Switch) findViewById(R.id.sMaintenances);
        sNews = (Switch) findViewById(R.id.sNews);

        // On first start onCreate runs before onResume, so the field is already set and not
        // cancelled when onResume checks it, and no second GET is sent.
        _apiGetNotifications();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels any request still running when the screen leaves the foreground. A load cut
        // short starts again in onResume; a save cut short gives the save button back.
        if (asyncTaskGetSettingsNotifications != null && asyncTaskGetSettingsNotifications.getStatus() != AsyncTask.Status.FINISHED)
            asyncTaskGetSettingsNotifications.cancel(true);

        if (asyncTaskPutSettingsNotifications != null) {
            asyncTaskPutSettingsNotifications.cancel(true);
            llUpdateNotifications.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A GET that finished normally was never cancelled, because onPause skips FINISHED tasks,
        // so returning to the screen reloads only after an interrupted load.
        if (asyncTaskGetSettingsNotifications != null && asyncTaskGetSettingsNotifications.isCancelled())
            _apiGetNotifications();
    }

    // **********
    // API
    // **********

    private void _apiGetNotifications() {
        // GET and PUT use the same path, whose last segment is this device's token; appendPath
        // encodes each segment.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.service.example")
                .appendPath("v1")
                .appendPath("Profiles")
                .appendPath("Me")
                .appendPath("settings")
                .appendPath("Notifications")
                .appendPath(Preferences.getDeviceToken(this));

        // The answer comes back in onSuccess under NOTIFICATIONS_GET_REQUEST_ID, parsed as a
        // NotificationsResponse.
        asyncTaskGetSettingsNotifications = APIAsyncTask.doRequest(
                this,
                new JsonGetRequest(builder, null),
                NotificationsResponse.class,
                this,
                NOTIFICATIONS_GET_REQUEST_ID,
                true,
                settings);
    }

    private void _apiPutNotifications() {
        // Swaps the save bar for the spinner before sending; success closes the screen, and any
        // error swaps them back so the user can try again.
        llUpdateNotifications.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("api.service.example")
                .appendPath("v1")
                .appendPath("Profiles")
                .appendPath("Me")
                .appendPath("settings")
                .appendPath("Notifications")
                .appendPath(Preferences.getDeviceToken(this));

        // The body keys are the same as the GET response fields, and the values are the switches'
        // current states, not the stored baseline.
        Map<String, Object> map = new HashMap<>();
        map.put("subscribeForNews",  sNews.isChecked());
        map.put("subscribeForWall",  sDashboard.isChecked());
        map.put("subscribeForMaintenance",  sMaintenances.isChecked());

        // The reply is requested as a plain Object; only its arrival matters, because success just
        // closes the screen.
        asyncTaskPutSettingsNotifications = APIAsyncTask.doRequest(
                this,
                new JsonPutRequest(builder, map),
                Object.class,
                this,
                NOTIFICATIONS_PUT_REQUEST_ID,
                true,
                settings);
    }

    // *********************
    // APIASyncTask.Callback
    // *********************

    @Override
    public <T> void onSuccess(Response<T> res, int requestId) {
        // A null response changes nothing on screen.
        if (res != null) {
            switch (requestId) {
                case NOTIFICATIONS_GET_REQUEST_ID:
                    // The cast holds because the GET was sent with NotificationsResponse.class.
                    NotificationsResponse responseData = (NotificationsResponse) res.getResponseItem();
                    sNews.setChecked(responseData.getSubscribeForNews());
                    sDashboard.setChecked(responseData.getSubscribeForWall());
                    sMaintenances.setChecked(responseData.getSubscribeForMaintenance());
                    // The server values become the baseline that
                    // _enableDisableUpdateNotificationsSettings compares the switches against.
                    Preferences.setProfileNotificationsNews(this, responseData.getSubscribeForNews());
                    Preferences.setProfileNotificationsDashboard(this, responseData.getSubscribeForWall());
                    Preferences.setProfileNotificationsMaintenances(this, responseData.getSubscribeForMaintenance());

                    // The listeners are attached only after a successful load, so the setChecked
                    // calls above on the first load run no comparison. Each later load replaces
                    // the listeners rather than adding more.
                    sDashboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            _enableDisableUpdateNotificationsSettings();
                        }
                    });

                    sMaintenances.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            _enableDisableUpdateNotificationsSettings();
                        }
                    });

                    sNews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            _enableDisableUpdateNotificationsSettings();
                        }
                    });

                    // Each tap sends a PUT with the switches' states at that moment.
                    llUpdateNotifications.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            _apiPutNotifications();
                        }
                    });

                    break;
                case NOTIFICATIONS_PUT_REQUEST_ID:
                    // The caller receives RESULT_OK. Leaving with the back button instead gives
                    // the default RESULT_CANCELED.
                    setResult(RESULT_OK);
                    finish();

                    break;
                default:
                    // Reached only for an id this class never sends; it just dismisses the shared
                    // progress dialog.
                    Utilities.dismissProgressDialog(this);

                    break;
            }
        }
    }

    /**
     * The error callbacks share one pattern: pass the response to the shared Utilities handler,
     * dismiss its progress dialog, and put the save bar back in place of the spinner.
     */
    @Override
    public <T> void onFailure(Response<T> res, int requestId) {
        Utilities.onFailureAction(this, res);
        Utilities.dismissProgressDialog(this);
        llUpdateNotifications.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onUnauthorized(Response<T> res, int requestId) {
        Utilities.onUnauthorizedResponse(this, res, settings);
        Utilities.dismissProgressDialog(this);
        llUpdateNotifications.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public <T> void onForbidden(Response<T> res, int requestId) {
        Utilities.onForbiddenAction(this);
        Utilities.dismissProgressDialog(this);
        llUpdateNotifications.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.getToastInternetConnectionError(this);
        Utilities.dismissProgressDialog(this);
        llUpdateNotifications.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Enables the save button only when at least one switch differs from the value stored in
     * Preferences, where the load keeps the server's values.
     */
    private void _enableDisableUpdateNotificationsSettings() {
        // Example: the baseline is news on, wall off and maintenance on. Turning sDashboard on
        // fails the middle test, so the bar turns apple-coloured and is enabled; turning it off
        // again restores the grey, disabled bar.
        if ((sNews.isChecked() == Preferences.getProfileNotificationsNews(this)) &&
                (sDashboard.isChecked() == Preferences.getProfileNotificationsDashboard(this)) &&
                (sMaintenances.isChecked() == Preferences.getProfileNotificationsMaintenances(this))) {
            llUpdateNotifications.setBackgroundColor(ContextCompat.getColor(this, R.color.dove_gray));
            llUpdateNotifications.setClickable(false);
            llUpdateNotifications.setEnabled(false);
        } else {
            llUpdateNotifications.setBackgroundColor(ContextCompat.getColor(this, R.color.apple));
            llUpdateNotifications.setClickable(true);
            llUpdateNotifications.setEnabled(true);
        }
    }
}
