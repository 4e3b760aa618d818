/*
 * Lists the maintenance entries of one building, loaded from the API in pages. The first page is
 * requested on every onResume, on pull-to-refresh and on a search. Later pages are requested when
 * the list is scrolled to its last item. Every request goes through APIAsyncTask, and its answer
 * comes back to the Callback methods here, which route on the request id. The two paths share
 * maintenanceItems, responsePaging, isRefreshing and the single task handle asyncTaskMaintenances.
 * A first-page answer rebuilds the adapter; a later page appends to the same list.
 */
package com.galtaren.semplice.maintenance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtaren.semplice.R;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.JsonGetRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.api.ResponsePaging;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularEditText;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;
import com.galtaren.semplice.utils.Utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MaintenanceActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    public static final String MAINTENANCE_ACTIVITY_TAG = "maintenanceActivity";
    /**
     * Request ids are echoed back by APIAsyncTask and select the branch in onSuccess.
     */
    private static final int MAINTENANCES_REQUEST_ID = 1;
    private static final int MAINTENANCES_PAGINATED_REQUEST_ID = 2;
    private RelativeLayout toolbarMaterial;
    private SanFranciscoProBoldTextView tvCollapsingToolbarTitle, tvCondominiumName;
    private SanFranciscoProBoldTextView tvTitle;
    private SanFranciscoProRegularTextView tvNoData;
    private SanFranciscoProRegularEditText etSearch;
    private SwipeRefreshLayout srlMaintenances;
    private AppBarLayout abLayout;
    private RecyclerView rvMaintenanceItems;
    private LinearLayoutManager lLayoutManager;
    private ArrayList<MaintenanceResponse> maintenanceItems;
    /**
     * Replaced by every answer; when its next page URL is null, scrolling to the end requests
     * nothing more.
     */
    private ResponsePaging responsePaging;
    /**
     * Holds only the latest request, first page or later page, which is what onPause cancels.
     */
    private AsyncTask asyncTaskMaintenances;
    private String buildingId, buildingName;
    /**
     * Blocks a second page request while one is in flight. It is reset when the page arrives, when
     * a request fails, and in onPause, which cancels the request.
     */
    private Boolean isRefreshing = false;
    private ProgressBar pbLoading;
    private FrameLayout flActionItem;
    private ImageView ivActionItem;
    private Bundle bundle;
    private MaintenanceItemsAdapter maintenanceItemsAdapter;
    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maintenance);
        // The launching intent must carry extras, because getExtras returns null otherwise and the
        // containsKey calls below would throw.
        bundle = this.getIntent().getExtras();
        abLayout = (AppBarLayout) findViewById(R.id.abLayout);
        toolbarMaterial = (RelativeLayout) findViewById(R.id.toolbarMaterialDefault);

        ivActionItem = (ImageView) toolbarMaterial.findViewById(R.id.ivActionItem);
        ivActionItem.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_add));

        flActionItem = (FrameLayout) findViewById(R.id.flActionItem);

        rvMaintenanceItems = (RecyclerView) findViewById(R.id.rvMaintenanceItems);
        tvCollapsingToolbarTitle =  (SanFranciscoProBoldTextView) findViewById(R.id.tvCollapsingToolbarTitle);
        tvCondominiumName = (SanFranciscoProBoldTextView) findViewById(R.id.tvBuildingName);
        tvTitle = (SanFranciscoProBoldTextView) toolbarMaterial.findViewById(R.id.tvTitle);
        tvNoData = (SanFranciscoProRegularTextView) findViewById(R.id.tvNoData);
        etSearch = (SanFranciscoProRegularEditText) findViewById(R.id.etSearch);
        srlMaintenances = (SwipeRefreshLayout) findViewById(R.id.srlMaintenances);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        tvCollapsingToolbarTitle.setText(getResources().getString(R.string.maintenance_and_breakdown));

        abLayout.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
                // collapses. With a scroll range of 300, an offset of -300 copies the big title
                // into the toolbar, and -150 clears it. At 0 the toolbar title is left as it is.
                if (verticalOffset != 0) {
                    if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                        tvTitle.setText(tvCollapsingToolbarTitle.getText().toString());
                    } else {
                        tvTitle.setText("");
                    }
                }
            }
        });

        if (bundle.containsKey("buildingId")){
            buildingId = bundle.getString("buildingId");
        }
        if (bundle.containsKey("building_name")) {
            buildingName = bundle.getString("building_name");
            tvCondominiumName.setText(buildingName);
        }

        // Empties the list first, so the rows of the old result are gone while the first page
        // loads again.
        srlMaintenances.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearMaintenance();
                _apiMaintenances();
            }
        });

        flActionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no result handling; when this screen returns, onResume reloads the
                // first page, so a new entry shows up.
                Intent intent = new Intent(MaintenanceActivity.this, MaintenanceNewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("activityCaller", MAINTENANCE_ACTIVITY_TAG);
                bundle.putString("buildingId", buildingId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search action is handled. It hides the keyboard and reloads the first
                // page with the current text as the query, and returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    View view = getCurrentFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    clearMaintenance();
                    _apiMaintenances();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (asyncTaskMaintenances != null) {
            asyncTaskMaintenances.cancel(true);
        }
        // A next page cancelled here never answers; onResume loads the first page again.
        isRefreshing = false;
    }

    /**
     * Requests the first page under the path condominium/v1/buildings/<buildingId>/maintenances,
     * so buildingId "42" gives .../buildings/42/maintenances. A non-empty search box adds a
     * URL-encoded query parameter; an empty one requests the full list.
     */
    private void _apiMaintenances() {

        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("https")
                .authority("api.semplice.app")
                .appendPath("condominium")
                .appendPath("v1")
                .appendPath("buildings")
                .appendPath(buildingId)
                .appendPath("maintenances");

        if (!etSearch.getText().toString().equals("")) {
            builder.appendQueryParameter("query", etSearch.getText().toString());
        }

        asyncTaskMaintenances = APIAsyncTask.doRequest(this, new JsonGetRequest(builder, null), MaintenanceResponse.class, this, MAINTENANCES_REQUEST_ID, true, settings);
    }

    /**
     * Rebuilds the next page URL the server sent into a Uri.Builder. The path is set with
     * encodedPath, so characters already escaped are not escaped again, and the rest of the URL
     * goes through Utilities.buildQueryParameterURI. A URL that cannot be parsed sends no request.
     */
    private void _apiMaintenancesPaginated(String nextPageUrl) {
        Uri.Builder builder = new Uri.Builder();
        URL url;
        try {
            url = new URL(nextPageUrl);
            builder.scheme(url.getProtocol());
            builder.authority(url.getAuthority());
            builder.encodedPath(url.getPath());
            Utilities.buildQueryParameterURI(builder, url);
        } catch (MalformedURLException e) {
            return;
        }

        asyncTaskMaintenances = APIAsyncTask.doRequest(this, new JsonGetRequest(builder, null), MaintenanceResponse.class, this, MAINTENANCES_PAGINATED_REQUEST_ID, true, settings);
    }

    /**
     * Runs after onCreate and on every return to the foreground, so the list is reloaded from the
     * first page each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        this._apiMaintenances();
    }

    @Override
    public <T> void onSuccess(Response<T> response, int requestId) {
        switch (requestId) {
            case MAINTENANCES_REQUEST_ID:

                // Unchecked cast: the items are whatever APIAsyncTask parsed for
                // MaintenanceResponse.class.
                maintenanceItems = (ArrayList<MaintenanceResponse>)response.getResponseItems();
                responsePaging = response.getResponsePaging();

                if (maintenanceItems != null && maintenanceItems.size() > 0 ) {

                    // A new adapter on each first-page answer puts the list back at its top.
                    maintenanceItemsAdapter = new MaintenanceItemsAdapter(this, maintenanceItems, buildingId);

                    pbLoading.setVisibility(View.GONE);
                    tvNoData.setVisibility(View.GONE);
                    rvMaintenanceItems.setVisibility(View.VISIBLE);
                    etSearch.setVisibility(View.VISIBLE);
                    srlMaintenances.setVisibility(View.VISIBLE);

                    rvMaintenanceItems.setHasFixedSize(true);
                    lLayoutManager = new LinearLayoutManager(this) {
                        @Override
                        public boolean canScrollVertically() {
                            return true;
                        }
                    };

                    rvMaintenanceItems.setLayoutManager(lLayoutManager);
                    rvMaintenanceItems.setAdapter(maintenanceItemsAdapter);

                    if (srlMaintenances.isRefreshing()) {
                        srlMaintenances.setRefreshing(false);
                    }

                    rvMaintenanceItems.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            // True when the last item is fully on screen. With 20 items, the last
                            // completely visible position 19 gives 19 + 1 = 20, and 20 <= 20
                            // holds. When no item is fully visible, the position is -1 and the
                            // test passes only for an empty list.
                            if (lLayoutManager.getItemCount() <= (lLayoutManager.findLastCompletelyVisibleItemPosition() + 1)) {
                                // A next page is requested only while the server offers one and no
                                // page request is in flight.
                                if (responsePaging!= null && responsePaging.getNextPageUrl() != null && !isRefreshing) {
                                    pbLoading.setVisibility(View.VISIBLE);
                                    // Set before starting the request: without a connection the
                                    // request answers at once, and its callback clears the flag.
                                    isRefreshing = true;
                                    _apiMaintenancesPaginated(responsePaging.getNextPageUrl());
                                }
                            }
                        }
                    });

                } else {
                    // A null or empty first page shows the no-data message instead of the list.
                    tvNoData.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }

                break;

            case MAINTENANCES_PAGINATED_REQUEST_ID:
                // Cleared first, so the next scroll to the end can ask for the page after this
                // one.
                isRefreshing = false;

                pbLoading.setVisibility(View.GONE);
                // Inserting at index size() appends the new page after the rows already shown, in
                // the same list the adapter holds, so notifyDataSetChanged redraws them all.
                maintenanceItems.addAll(maintenanceItems.size(), (ArrayList<MaintenanceResponse>)response.getResponseItems());

                maintenanceItemsAdapter.notifyDataSetChanged();

                // The newest paging replaces the old one, so the following request uses this
                // page's next URL.
                responsePaging = response.getResponsePaging();

                break;
            default:
                // An id other than the two above shows the generic error toast.
                Utilities.getToastGenericError(this);
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestId) {

        Utilities.onFailureAction(this, response);
        pbLoading.setVisibility(View.GONE);
        // Clearing the flag lets the next scroll to the end retry the page that failed.
        isRefreshing = false;
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {

        Utilities.onUnauthorizedResponse(this, response, settings);
        pbLoading.setVisibility(View.GONE);
        isRefreshing = false;
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {

        Utilities.onForbiddenAction(this);
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.getToastInternetConnectionError(this);
        pbLoading.setVisibility(View.GONE);
        isRefreshing = false;
    }

    /**
     * Expects maintenanceItems to have been set by an earlier first-page answer. Detaching the
     * adapter hides the emptied rows until the next first-page answer installs a new adapter.
     */
    private void clearMaintenance() {

        maintenanceItems.clear();
        rvMaintenanceItems.setAdapter(null);
    }
}
