/*
 * Shows the notice board of one building as a list that loads page by page from a remote API.
 * onResume fetches the first page, and its success builds a new BoardAdapter over the returned
 * list and adds a scroll listener that asks for the next page once the last row is fully visible.
 * Later pages are appended to that same list, which the adapter holds, so responsePaging and
 * isRefreshing are the state shared between the scroll listener and the callbacks. Pull-to-refresh
 * empties the list and fetches page one again, and onPause cancels whatever request is running.
 */
package com.galtaren.semplice.board;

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
import com.galtaren.semplice.building.BoardResponse;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;
import com.galtaren.semplice.utils.Utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class BoardActivity extends AppCompatActivity implements APIAsyncTask.Callback {

    /**
     * Request ids route onSuccess: 0 replaces the list and rebuilds the adapter, 1 appends to the
     * existing list.
     */
    private final static int BOARD_REQUEST_ID = 0;
    private final static int BOARD_PAGINATED_REQUEST_ID = 1;

    /**
     * Intent extras, read once in onCreate for buildingId and building_name.
     */
    private Bundle bundle;
    private AppBarLayout abLayout;
    private RelativeLayout toolbarMaterial;
    private ImageView ivActionItem;
    private SanFranciscoProBoldTextView tvTitle, tvBuildingName, tvCollapsingToolbarTitle;
    private SanFranciscoProRegularTextView tvNoData;

    private BoardAdapter boardAdapter;
    private RecyclerView rvBoard;
    private ProgressBar pbLoading;

    private LinearLayoutManager lLayoutManager;

    private AsyncTask asyncTaskBuildingBoard;

    /**
     * buildingId becomes a path segment of the first-page request; each key is read only if
     * present, so a missing key leaves its field null.
     */
    private String buildingId, buildingName;

    private SharedPreferences settings;

    /**
     * Paging data of the latest page received; its next-page URL drives the scroll listener, and a
     * null URL ends further loading.
     */
    private ResponsePaging responsePaging;

    /**
     * Stops a second next-page request from starting while one is in flight. It is set before the
     * request starts, and cleared when a paginated result or any failure arrives, or when onPause
     * cancels the request.
     */
    private Boolean isRefreshing = false;

    private SwipeRefreshLayout srlBoard;

    /**
     * Same list object the adapter stores, so appends and clears made here change what the adapter
     * shows.
     */
    private ArrayList<BoardResponse> buildingBoardResponses;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_board);

        abLayout = (AppBarLayout) findViewById(R.id.abLayout);

        // Get passed param:
        bundle = getIntent().getExtras();

        toolbarMaterial = (RelativeLayout) findViewById(R.id.toolbarMaterialDefault);
        ivActionItem = (ImageView) toolbarMaterial.findViewById(R.id.ivActionItem);
        tvTitle = (SanFranciscoProBoldTextView) toolbarMaterial.findViewById(R.id.tvTitle);
        rvBoard = (RecyclerView) findViewById(R.id.rvShowcases);
        tvBuildingName = (SanFranciscoProBoldTextView) findViewById(R.id.tvBuildingName);
        tvNoData = (SanFranciscoProRegularTextView) findViewById(R.id.tvNoData);
        tvCollapsingToolbarTitle = (SanFranciscoProBoldTextView) findViewById(R.id.tvCollapsingToolbarTitle);
        srlBoard = (SwipeRefreshLayout) findViewById(R.id.srlBoard);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        settings = PreferenceManager.getDefaultSharedPreferences(BoardActivity.this);

        ivActionItem.setVisibility(View.GONE);

        if (bundle.containsKey("buildingId")) {
            buildingId = bundle.getString("buildingId");
        }

        if (bundle.containsKey("building_name")) {
            buildingName = bundle.getString("building_name");
            tvBuildingName.setText(buildingName);
        }

        srlBoard.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Clearing first empties the screen at once; the first-page result then
                        // sets a fresh list and adapter.
                        clearBoard();
                        _apiBuildingBoard();
                    }
                }
        );

        abLayout.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // An offset of 0 means fully expanded and leaves the title as it was; collapsing
                // drives the offset down toward minus getTotalScrollRange(). With a range of 300,
                // an offset of -300 copies the collapsing title into the toolbar and -150 clears
                // it.
                if(verticalOffset != 0) {
                    // Show the title in the toolbar only once fully collapsed
                    if(Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                        tvTitle.setText(tvCollapsingToolbarTitle.getText().toString());
                    } else {
                        tvTitle.setText("");
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so each return to this
        // screen reloads page one and replaces the adapter.
        _apiBuildingBoard();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancel(true) may interrupt the request thread; the spinner is hidden here because the
        // cancelled request's result is no longer waited for.
        if (asyncTaskBuildingBoard != null) {
            asyncTaskBuildingBoard.cancel(true);
            pbLoading.setVisibility(View.GONE);
        }
        // Cleared even when there was no task, so the next-page guard cannot stay set across a
        // pause.
        isRefreshing = false;
    }

    private void _apiBuildingBoard() {
        pbLoading.setVisibility(View.VISIBLE);

        // Construct the data source:
        Uri.Builder builder = new Uri.Builder();
        // Builds the board path for buildingId under the fixed host; appendPath percent-encodes
        // each segment, so a '/' inside the id stays within one segment.
        builder.scheme("https")
                .authority("api.condo-service.example")
                .appendPath("condominium")
                .appendPath("v1")
                .appendPath("buildings")
                .appendPath(buildingId)
                .appendPath("board");

        // The returned task is kept so onPause can cancel it; the result comes back through the
        // callbacks below, tagged BOARD_REQUEST_ID.
        asyncTaskBuildingBoard = APIAsyncTask.doRequest(BoardActivity.this,
                new JsonGetRequest(builder, null),
                BoardResponse.class,
                BoardActivity.this,
                BOARD_REQUEST_ID,
                true,
                settings);
    }

    private void _apiPaginatedBoard(String nextPage) {

        // Construct the data source:
        Uri.Builder builder = new Uri.Builder();
        try {
            // The server's next-page URL is split into scheme, authority, path and query, and
            // Utilities copies the query into the builder, so the request follows that URL.
            // encodedPath keeps existing percent-escapes instead of encoding them a second time. A
            // URL that fails to parse starts no request and reports nothing.
            URL url = new URL(nextPage);
            builder.scheme(url.getProtocol());
            builder.authority(url.getAuthority());
            builder.encodedPath(url.getPath());

            Utilities.buildQueryParameterURI(builder, url);

            asyncTaskBuildingBoard = APIAsyncTask.doRequest(BoardActivity.this,
                    new JsonGetRequest(builder, null),
                    BoardResponse.class,
                    BoardActivity.this,
                    BOARD_PAGINATED_REQUEST_ID,
                    true,
                    settings);

        } catch (MalformedURLException me) {
        }
    }

    @Override
    public <T> void onSuccess(Response<T> response, int reqId) {

        switch (reqId) {

            case BOARD_REQUEST_ID:
                // The cast depends on the request having been made with BoardResponse.class; the
                // new list and paging replace any earlier ones.
                buildingBoardResponses = (ArrayList<BoardResponse>) response.getResponseItems();
                responsePaging = response.getResponsePaging();

                // A null or empty first page shows the no-data text and stops the swipe spinner.
                if (buildingBoardResponses != null && buildingBoardResponses.size() > 0) {
                    tvNoData.setVisibility(View.GONE);

                    boardAdapter = new BoardAdapter(BoardActivity.this, buildingBoardResponses);

                    rvBoard.setVisibility(View.VISIBLE);

                    // Tells RecyclerView that changes in the adapter's contents do not change the
                    // view's own size, so item changes do not force a full relayout.
                    rvBoard.setHasFixedSize(true);
                    // Kept in a field because the scroll listener reads its item count and last
                    // fully visible position.
                    lLayoutManager = new LinearLayoutManager(this) {
                        @Override
                        public boolean canScrollVertically() {
                            return true;
                        }
                    };

                    rvBoard.setLayoutManager(lLayoutManager);
                    rvBoard.setAdapter(boardAdapter);

                    if (srlBoard.isRefreshing())
                        srlBoard.setRefreshing(false);

                    // Paginazione. The listener an earlier first page added goes.
                    rvBoard.clearOnScrollListeners();
                    // Loads the next page once the last row is fully on screen: with 20 rows,
                    // position 19 fully visible gives 20 <= 20.
                    // findLastCompletelyVisibleItemPosition returns -1 when no row is fully
                    // visible, and that never passes for a non-empty list. The isRefreshing check
                    // stops repeated onScrolled calls from starting a second request while one is
                    // in flight.
                    rvBoard.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            // Check if bottom is reached:
                            if (lLayoutManager.getItemCount() <= (lLayoutManager.findLastCompletelyVisibleItemPosition() + 1)
                                    && responsePaging != null
                                    && responsePaging.getNextPageUrl() != null && !isRefreshing) {
                                pbLoading.setVisibility(View.VISIBLE);
                                // Set first: an offline request answers before doRequest returns.
                                isRefreshing = true;
                                // Call http with next page:
                                _apiPaginatedBoard(responsePaging.getNextPageUrl());
                            }
                        }
                    });
                } else {
                    tvNoData.setVisibility(View.VISIBLE);
                    srlBoard.setRefreshing(false);
                }

                // Hidden on both branches, after the rows or the no-data text are in place.
                pbLoading.setVisibility(View.GONE);
                break;

            case BOARD_PAGINATED_REQUEST_ID:
                // Cleared at once so the scroll listener can ask for the page after this one.
                isRefreshing = false;
                ArrayList<BoardResponse> buildingBoardResponseArrayList = (ArrayList<BoardResponse>) response.getResponseItems();

                // Inserting at size() appends; the adapter holds this same list, so
                // notifyDataSetChanged is all it needs to show the new rows.
                buildingBoardResponses.addAll(buildingBoardResponses.size(), buildingBoardResponseArrayList);
                boardAdapter.notifyDataSetChanged();

                // The new paging replaces the old, so the scroll listener follows the chain of
                // next-page URLs until one is null.
                responsePaging = response.getResponsePaging();
                pbLoading.setVisibility(View.GONE);
                break;

            default:
                // Any other id is unexpected here and gets a generic error toast.
                Utilities.getToastGenericError(BoardActivity.this);
                break;
        }
    }

    @Override
    public <T> void onFailure(Response<T> response, int reqId) {
        // Each error callback resets the same three pieces of state: the spinner, the swipe
        // indicator and the next-page guard, so scrolling to the end again can retry a failed
        // page.
        Utilities.onFailureAction(BoardActivity.this, response);
        pbLoading.setVisibility(View.GONE);
        srlBoard.setRefreshing(false);
        isRefreshing = false;
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int reqId) {
        Utilities.onUnauthorizedResponse(BoardActivity.this, response, settings);
        pbLoading.setVisibility(View.GONE);
        srlBoard.setRefreshing(false);
        isRefreshing = false;
    }

    @Override
    public <T> void onForbidden(Response<T> response, int reqId) {
        Utilities.onForbiddenAction(BoardActivity.this);
        pbLoading.setVisibility(View.GONE);
        srlBoard.setRefreshing(false);
        isRefreshing = false;
    }

    @Override
    public void onConnectionUnvailable() {
        Utilities.getToastInternetConnectionError(BoardActivity.this);
        pbLoading.setVisibility(View.GONE);
        srlBoard.setRefreshing(false);
        isRefreshing = false;
    }

    private void clearBoard() {
        // Empties the adapter's list in place and detaches the adapter, so the screen stays blank
        // until the next first-page result attaches a new one; a null list means no page has
        // loaded yet.
        if (buildingBoardResponses != null) {
            buildingBoardResponses.clear();
        }
        rvBoard.setAdapter(null);
    }

}
