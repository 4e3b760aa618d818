/*
 * Lists the repayments of one building, whose id, name and address arrive as intent extras, and
 * loads further pages as the user scrolls to the end of the list. Every onResume requests the
 * first page again and onPause cancels the running request, so the list is rebuilt each time the
 * screen returns. A first-page answer replaces the list and adapter and installs a scroll
 * listener. That listener requests the page at responsePaging's next URL, and the answer is
 * appended to the same list. Pull-to-refresh clears the list and loads the first page again.
 */
package com.galtaren.semplice.repayment;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galtaren.semplice.R;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.JsonGetRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.api.ResponsePaging;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;
import com.galtaren.semplice.utils.Utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

public class RepaymentsActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    // **************
    // CONSTANTS
    // **************

    private static final int REPAYMENTS_REQUEST_ID = 0;
    /**
     * Answers under the first id replace the list; answers under the second id are appended to it.
     */
    private static final int REPAYMENTS_PAGINATED_REQUEST_ID = 1;

    // **************
    // VARIABLES
    // **************

    private SharedPreferences settings;

    // BUNDLE
    private Bundle bundle;
    /**
     * Read from the buildingId extra and used as a path segment of the first-page URL.
     */
    private String buildingId;
    private String buildingName;
    private String buildingAddress;
    private String buildingAddressNumber;

    // UI
    private AppBarLayout abLayout;
    private RelativeLayout toolbarMaterial;
    private ImageView ivActionItem;
    private SanFranciscoProBoldTextView tvCollapsingToolbarTitle;
    private SanFranciscoProBoldTextView tvTitle;
    private SanFranciscoProBoldTextView tvCondominiumName;
    private SanFranciscoProRegularTextView tvCondominiumAddress;
    private SanFranciscoProRegularTextView tvNoData;
    private SwipeRefreshLayout srlRepayments;
    private RecyclerView rvRepayments;
    private RepaymentsAdapter repaymentsAdapter;
    private ProgressBar pbLoading;

    // ASYNCTASK
    private AsyncTask asyncTaskRepayments;

    // PAGINATION
    private Boolean isRefreshing = false;
    private LinearLayoutManager lLayoutManager;
    /**
     * Paging data of the latest answer, whether first page or next page; its next-page URL drives
     * the scroll listener.
     */
    private ResponsePaging responsePaging;

    // DATA
    private ArrayList<Repayment> repayments;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_repayments);

        // The extras are used without a null check, so this screen must be started with extras.
        bundle = getIntent().getExtras();

        abLayout = (AppBarLayout) findViewById(R.id.abLayout);
        toolbarMaterial = (RelativeLayout) findViewById(R.id.toolbarMaterialDefault);
        ivActionItem = (ImageView) toolbarMaterial.findViewById(R.id.ivActionItem);
        tvTitle = (SanFranciscoProBoldTextView) toolbarMaterial.findViewById(R.id.tvTitle);
        rvRepayments = (RecyclerView) findViewById(R.id.rvRepayments);
        tvCollapsingToolbarTitle = (SanFranciscoProBoldTextView) findViewById(R.id.tvCollapsingToolbarTitle);
        tvCondominiumAddress = (SanFranciscoProRegularTextView) findViewById(R.id.tvCondominiumAddress);
        tvCondominiumName = (SanFranciscoProBoldTextView) findViewById(R.id.tvBuildingName);
        tvNoData = (SanFranciscoProRegularTextView) findViewById(R.id.tvNoData);
        srlRepayments = (SwipeRefreshLayout) findViewById(R.id.srlRepayments);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        ivActionItem.setVisibility(View.GONE);

        if (bundle.containsKey("buildingId"))
            buildingId = bundle.getString("buildingId");

        if (bundle.containsKey("building_name")) {
            buildingName = bundle.getString("building_name");
            tvCondominiumName.setText(buildingName);
        }

        // The address line is set only when both parts are present; for example "Main Street" and
        // "12" show as "Main Street, 12".
        if (bundle.containsKey("building_address") && bundle.containsKey("building_address_number")) {
            buildingAddress = bundle.getString("building_address");
            buildingAddressNumber = bundle.getString("building_address_number");
            tvCondominiumAddress.setText(String.format("%s, %s", buildingAddress, buildingAddressNumber));
        }

        srlRepayments.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first empties the list and detaches the adapter, so the reload starts
                // from an empty view.
                clearRepayments();
                _apiRepayments();
            }
        });

        // Example with a scroll range of 300 px: an offset of -300 (fully collapsed) copies the
        // collapsing title into the toolbar, -120 blanks it, and 0 (fully expanded) leaves the
        // toolbar text as it was.
        abLayout.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (verticalOffset != 0) {
                    if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange())
                        tvTitle.setText(tvCollapsingToolbarTitle.getText().toString());
                    else
                        tvTitle.setText("");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first start and on every return to the screen.
        _apiRepayments();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (asyncTaskRepayments != null)
            asyncTaskRepayments.cancel(true);
        // A next page cut short here can be asked for again after the reload.
        isRefreshing = false;
    }

    // **********
    // API
    // **********

    private void _apiRepayments() {
        Uri.Builder builder = new Uri.Builder();
        // GET on the condominium/v1/buildings/{buildingId}/Repayments path; the paging data in the
        // answer gives the URL of the next page.
        builder.scheme("https")
                .authority("api.service.example")
                .appendPath("condominium")
                .appendPath("v1")
                .appendPath("buildings")
                .appendPath(buildingId)
                .appendPath("Repayments");

        asyncTaskRepayments = APIAsyncTask.doRequest(
                this,
                new JsonGetRequest(builder, null),
                Repayment.class,
                this,
                REPAYMENTS_REQUEST_ID,
                true,
                settings);
    }

    private void _apiPaginatedRepayments(String nextPageUrl) {
        // Rebuilds the absolute next-page URL from the server in a Uri.Builder. Scheme and
        // authority are copied, and the path is copied with encodedPath, so escapes stay as the
        // server sent them. The builder and URL then go to Utilities.buildQueryParameterURI before
        // the request is sent.
        Uri.Builder builder = new Uri.Builder();
        try {
            URL url = new URL(nextPageUrl);
            builder.scheme(url.getProtocol())
                    .authority(url.getAuthority())
                    .encodedPath(url.getPath());

            Utilities.buildQueryParameterURI(builder, url);

            asyncTaskRepayments = APIAsyncTask.doRequest(
                    this,
                    new JsonGetRequest(builder, null),
                    Repayment.class,
                    this,
                    REPAYMENTS_PAGINATED_REQUEST_ID,
                    true,
                    settings);
        } catch (MalformedURLException e) {

        }
    }

    // **********************
    // APIAsyncTask.Callback
    // **********************

    @Override
    public <T> void onSuccess(Response<T> res, int requestId) {
        switch (requestId) {
            case REPAYMENTS_REQUEST_ID:
                // The unchecked cast holds because the request was sent with Repayment.class. The
                // list becomes the adapter's backing list, and later pages are appended to it.
                repayments = (ArrayList<Repayment>) res.getResponseItems();
                responsePaging = res.getResponsePaging();

                // A null or empty first page shows tvNoData and stops both spinners.
                if (repayments != null && repayments.size() > 0) {
                    repaymentsAdapter = new RepaymentsAdapter(this, repayments);
                    tvNoData.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);
                    rvRepayments.setVisibility(View.VISIBLE);
                    rvRepayments.setHasFixedSize(true);

                    lLayoutManager = new LinearLayoutManager(this) {
                        @Override
                        public boolean canScrollVertically() {
                            return true;
                        }
                    };

                    rvRepayments.setLayoutManager(lLayoutManager);
                    rvRepayments.setAdapter(repaymentsAdapter);

                    if (srlRepayments.isRefreshing())
                        srlRepayments.setRefreshing(false);

                    // The listener an earlier first page added goes.
                    rvRepayments.clearOnScrollListeners();
                    rvRepayments.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            // With 20 items loaded, the check passes once the last item, position
                            // 19, is fully visible: 20 <= 19 + 1. If no item is fully visible the
                            // position is -1, and 20 <= 0 fails.
                            if (lLayoutManager.getItemCount() <= (lLayoutManager.findLastCompletelyVisibleItemPosition() + 1)) {
                                // A null next-page URL means there are no more pages. isRefreshing
                                // keeps repeated scroll events from sending a second page request
                                // while one is running; it is set first, as an offline request
                                // answers before doRequest returns.
                                if (responsePaging != null && responsePaging.getNextPageUrl() != null && !isRefreshing) {
                                    pbLoading.setVisibility(View.VISIBLE);
                                    isRefreshing = true;
                                    _apiPaginatedRepayments(responsePaging.getNextPageUrl());
                                }
                            }
                        }
                    });
                } else {
                    tvNoData.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                    srlRepayments.setRefreshing(false);
                }
                break;
            case REPAYMENTS_PAGINATED_REQUEST_ID:
                // Cleared first, so the next scroll to the end can request the following page.
                isRefreshing = false;
                pbLoading.setVisibility(View.GONE);

                // Appends at the end of the list the adapter already holds; notifyDataSetChanged
                // then redraws every row, not only the new ones.
                repayments.addAll(repayments.size(), (Collection<? extends Repayment>) res.getResponseItems());
                repaymentsAdapter.notifyDataSetChanged();

                // Stored after the append, so the scroll listener next uses this page's next URL;
                // a null URL here means no more pages are requested.
                responsePaging = res.getResponsePaging();
                break;
            default:
                // Reached only for an id this class never sends.
                Utilities.getToastGenericError(this);
        }
    }

    /**
     * Every error path hides the spinners after the shared handling, and lets the next scroll ask
     * for a page again.
     */
    @Override
    public <T> void onFailure(Response<T> res, int requestId) {
        Utilities.onFailureAction(this, res);
        pbLoading.setVisibility(View.GONE);
        srlRepayments.setRefreshing(false);
        isRefreshing = false;
    }

    @Override
    public <T> void onUnauthorized(Response<T> res, int requestId) {
        Utilities.onUnauthorizedResponse(this, res, settings);
        pbLoading.setVisibility(View.GONE);
        srlRepayments.setRefreshing(false);
        isRefreshing = false;
    }

    @Override
    public <T> void onForbidden(Response<T> res, int requestId) {
        Utilities.onForbiddenAction(this);
        pbLoading.setVisibility(View.GONE);
        srlRepayments.setRefreshing(false);
        isRefreshing = false;
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.getToastInternetConnectionError(this);
        pbLoading.setVisibility(View.GONE);
        srlRepayments.setRefreshing(false);
        isRefreshing = false;
    }

    /**
     * Clears the shared list in place and detaches the adapter; the next first-page success builds
     * a new adapter.
     */
    private void clearRepayments() {
        if (repayments != null)
            repayments.clear();
        rvRepayments.setAdapter(null);
    }
}
