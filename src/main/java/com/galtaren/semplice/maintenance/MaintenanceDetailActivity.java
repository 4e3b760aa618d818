/*
 * Shows one maintenance request. At creation it fills the header from the summary record passed as
 * JSON in the intent extras. On each start it requests the full record from the buildings API and
 * fills the detail sections from the response. When the response lists captures, it downloads them
 * one at a time, and each successful download starts the next. Each capture's content URI is
 * appended to imagesPath, and the first three appear as thumbnails that open the gallery at their
 * position. Both tasks report to this activity, which tells their callbacks apart by request ID.
 * onPause cancels both tasks, so a later onStart begins again from the detail request.
 */
package com.galtaren.semplice.maintenance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.galtaren.semplice.R;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.JsonGetRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.download.DownloadAsynkTask;
import com.galtaren.semplice.utils.ImageGalleryActivity;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;
import com.galtaren.semplice.utils.Utilities;

import java.io.File;
import java.util.ArrayList;

public class MaintenanceDetailActivity extends AppCompatActivity implements APIAsyncTask.Callback, DownloadAsynkTask.Callback {
    /**
     * Request IDs passed to the tasks and handed back in the callbacks: the JSON onSuccess handles
     * MAINTENANCES_REQUEST_ID, and the download onSuccess handles MAINTENANCES_IMAGE_REQUEST_ID.
     */
    public static final int MAINTENANCES_REQUEST_ID = 0;
    public static final int MAINTENANCES_IMAGE_REQUEST_ID = 1;

    private String buildingId;
    private Bundle bundle;
    /**
     * Summary record parsed from the intent extras; it drives the header and supplies the
     * maintenance ID for both request URLs.
     */
    private MaintenanceResponse maintenance;
    /**
     * Full record from the detail response; its captures list sets which downloads run and when
     * the chain stops.
     */
    private MaintenanceResponse maintenanceResponse;
    private SharedPreferences settings;
    private AsyncTask asyncTaskMaintenanceDetail;
    private AsyncTask asyncTaskDownloadImage;
    /**
     * Index into maintenanceResponse captures of the download in flight; it is set to 0 on each
     * detail response and advanced only after a download succeeds.
     */
    private int imageIndex;

    private SanFranciscoProBoldTextView tvCausal, tvContractedBy, tvMaintenanceTitle,
            tvReportedBy, tvStatus, tvStatusHeader, tvTitle;
    private SanFranciscoProRegularTextView tvContractedByDate, tvMoreInfo, tvReportedByDate, tvStatusDate;
    private ImageView ivActionItem, ivImg1, ivImg2, ivImg3, ivType;
    private LinearLayout llCausal, llContractedBy, llReportedBy, llStatus, llMoreInfo, llAttachments;
    private RelativeLayout toolbarMaterial;
    private ProgressBar pbLoading, pbAttachments;

    /**
     * Content URIs of the captures downloaded since the last detail response, in capture order. The
     * gallery receives this list, so position N matches thumbnail ivImgN+1.
     */
    private ArrayList<Uri> imagesPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_detail);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The intent must carry extras, because containsKey is called on this bundle without a
        // null check; the list adapter sets both keys read below.
        bundle = getIntent().getExtras();

        toolbarMaterial = findViewById(R.id.toolbarMaterialDefault);
        llCausal = findViewById(R.id.llCausal);
        llContractedBy = findViewById(R.id.llContractedBy);
        llReportedBy = findViewById(R.id.llReportedBy);
        llStatus = findViewById(R.id.llStatus);
        llMoreInfo = findViewById(R.id.llMoreInfo);
        llAttachments = findViewById(R.id.llAttachments);
        ivImg1 = findViewById(R.id.ivImg1);
        ivImg2 = findViewById(R.id.ivImg2);
        ivImg3 = findViewById(R.id.ivImg3);
        ivActionItem = toolbarMaterial.findViewById(R.id.ivActionItem);
        ivActionItem.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_add));
        ivType = findViewById(R.id.ivType);
        tvCausal = findViewById(R.id.tvCausal);
        tvContractedBy = findViewById(R.id.tvContractedBy);
        tvContractedByDate = findViewById(R.id.tvContractedByDate);
        tvMaintenanceTitle = findViewById(R.id.tvMaintenanceTitle);
        tvMoreInfo = findViewById(R.id.tvMoreInfo);
        tvReportedBy = findViewById(R.id.tvReportedBy);
        tvReportedByDate = findViewById(R.id.tvReportedByDate);
        tvStatus = findViewById(R.id.tvStatus);
        tvStatusHeader = findViewById(R.id.tvStatusHeader);
        tvStatusDate = findViewById(R.id.tvStatusDate);
        tvTitle = toolbarMaterial.findViewById(R.id.tvTitle);
        pbLoading = findViewById(R.id.pbLoading);
        pbAttachments = findViewById(R.id.pbAttachments);

        imagesPath = new ArrayList<>();

        // The detail screen uses the shared toolbar without its action icon or title.
        ivActionItem.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);

        // buildingId and the summary's maintenance ID are both needed by onStart, because both
        // request URLs are built from them.
        if(bundle.containsKey("buildingId"))
            buildingId = bundle.getString("buildingId");

        // The header is built from the summary alone, so it is shown before the network request
        // finishes.
        if(bundle.containsKey("maintenanceJSON")) {
            maintenance = (new Gson()).fromJson(bundle.getString("maintenanceJSON"), MaintenanceResponse.class);

            // Each status sets a rounded badge background and a label; Working and TakeInCharge
            // share a background but keep different labels.
            switch(maintenance.getCurrentStatus()) {
                case New:
                    tvStatusHeader.setBackground(ContextCompat.getDrawable(this, R.drawable.tv_radius_science_blue));
                    tvStatusHeader.setText(getString(R.string.maintenance_status_new));
                    break;
                case Working:
                    tvStatusHeader.setBackground(ContextCompat.getDrawable(this, R.drawable.tv_radius_anzac));
                    tvStatusHeader.setText(getString(R.string.maintenance_status_working));
                    break;
                case TakeInCharge:
                    tvStatusHeader.setBackground(ContextCompat.getDrawable(this, R.drawable.tv_radius_anzac));
                    tvStatusHeader.setText(getString(R.string.maintenance_status_take_in_charge));
                    break;
                case Canceled:
                    tvStatusHeader.setBackground(ContextCompat.getDrawable(this, R.drawable.tv_radius_brick_red));
                    tvStatusHeader.setText(getString(R.string.maintenance_status_canceled));
                    break;
                case Closed:
                    tvStatusHeader.setBackground(ContextCompat.getDrawable(this, R.drawable.tv_radius_apple));
                    tvStatusHeader.setText(getString(R.string.maintenance_status_closed));
                    break;
            }

            if(maintenance.getCategory() != null) {
                ivType.setVisibility(View.VISIBLE);

                // Category IDs 1 to 4 map to the garden, elevator, power and water icons; any
                // other ID hides the icon view.
                switch(maintenance.getCategory().getMaintenanceCategoryId()) {
                    case 1:
                        ivType.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_garden));
                        break;
                    case 2:
                        ivType.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_elevator));
                        break;
                    case 3:
                        ivType.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_power));
                        break;
                    case 4:
                        ivType.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_water));
                        break;
                    default:
                        ivType.setVisibility(View.GONE);
                        break;
                }

                // Tints the icon with the portage colour; the null check skips the tint when the
                // view holds no drawable.
                try {
                    if (ivType.getDrawable() != null) {
                        ivType.getDrawable().setColorFilter(getResources().getColor(R.color.portage), PorterDuff.Mode.SRC_ATOP);
                    }
                }
                catch(Exception e) {}
            }
            else {
                ivType.setVisibility(View.GONE);
            }

            // The maintenance type chooses the heading text above the sections.
            switch(maintenance.getMaintenanceType()) {
                case Ordinary:
                    tvMaintenanceTitle.setText(getString(R.string.maintenance_ordinary));
                    break;
                case Extraordinary:
                    tvMaintenanceTitle.setText(getString(R.string.maintenance_extraordinary));
                    break;
            }
        }

        // The three thumbnails differ only in the start index, 0, 1 or 2. The gallery reads the
        // URI list under imagesJson and the index under currentitem. The list is put into the
        // bundle at click time, so it holds only the captures downloaded so far.
        ivImg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MaintenanceDetailActivity.this, ImageGalleryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("imagesJson", imagesPath);
                bundle.putInt("currentitem", 0);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        ivImg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MaintenanceDetailActivity.this, ImageGalleryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("imagesJson", imagesPath);
                bundle.putInt("currentitem", 1);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        ivImg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MaintenanceDetailActivity.this, ImageGalleryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("imagesJson", imagesPath);
                bundle.putInt("currentitem", 2);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Requests the detail on every start, including a return from the gallery, so the sections and
     * the capture downloads are refreshed each time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        _apiMaintenanceDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels both tasks so that no request keeps running while paused; the next onStart sends a
     * new detail request, and its response restarts the capture chain from index 0.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(this.asyncTaskMaintenanceDetail != null) {
            this.asyncTaskMaintenanceDetail.cancel(true);
        }

        if(this.asyncTaskDownloadImage != null) {
            this.asyncTaskDownloadImage.cancel(true);
        }
    }

    /**
     * Builds https path condominium/v1/buildings/{buildingId}/maintenances/{maintenanceId}; for
     * example, building 12 and maintenance 7 end in buildings/12/maintenances/7. The response is
     * parsed into MaintenanceResponse and comes back through onSuccess with
     * MAINTENANCES_REQUEST_ID. The task is kept so that onPause can cancel it.
     */
    private void _apiMaintenanceDetail() {
        Uri.Builder builderUri = new Uri.Builder();
        builderUri.scheme("https")
                .authority("api.condo-service.example")
                .appendPath("condominium")
                .appendPath("v1")
                .appendPath("buildings")
                .appendPath(buildingId)
                .appendPath("maintenances")
                .appendPath(maintenance.getMaintenanceId().toString());

        asyncTaskMaintenanceDetail = APIAsyncTask.doRequest(this, new JsonGetRequest(builderUri, null), MaintenanceResponse.class, this, MAINTENANCES_REQUEST_ID, true, settings);
    }

    // Downloads the capture at imageIndex; each completed download triggers the next one
    private void _apiMaintenanceDetailImages() {
        // Precondition: 0 <= imageIndex < captures size. Each capture entry is used as both the
        // URL segment and the download key.
        String key = maintenanceResponse.getCaptures().get(imageIndex);

        // Uses the detail path plus captures/{key}; with key a.jpg the URL ends in
        // maintenances/7/captures/a.jpg. appendPath encodes the key, so any slash in it stays
        // inside one segment.
        Uri.Builder builderUri = new Uri.Builder();
        builderUri.scheme("https")
                .authority("api.condo-service.example")
                .appendPath("condominium")
                .appendPath("v1")
                .appendPath("buildings")
                .appendPath(buildingId)
                .appendPath("maintenances")
                .appendPath(maintenance.getMaintenanceId().toString())
                .appendPath("captures")
                .appendPath(key);

        // The key is passed to the download task and returned in onSuccess, but the chain tracks
        // its position through imageIndex rather than the returned key.
        asyncTaskDownloadImage = DownloadAsynkTask.doRequest(this, builderUri, this, key, MAINTENANCES_IMAGE_REQUEST_ID, settings);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestID) {

    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestID) {

    }

    /**
     * Handles only the detail response here; any other request ID that reaches this JSON callback
     * shows a generic error toast.
     */
    @Override
    public <T> void onSuccess(Response<T> response, int requestID) {
        switch(requestID) {
            case MAINTENANCES_REQUEST_ID:

                // The cast holds because _apiMaintenanceDetail asks for MaintenanceResponse.class.
                maintenanceResponse = (MaintenanceResponse)response.getResponseItem();
                pbLoading.setVisibility(View.GONE);

                // Each section is made visible only when its field is present and is never hidden
                // again, so a repeated response can only add sections.
                if(maintenanceResponse.getTitle() != null) {
                    llCausal.setVisibility(View.VISIBLE);
                    tvCausal.setText(maintenanceResponse.getTitle());
                }

                if(maintenanceResponse.getAuthor() != null) {
                    llReportedBy.setVisibility(View.VISIBLE);
                    // Shows the author's first and last name joined by one space, with the status
                    // date on the line below.
                    tvReportedBy.setText(String.format("%s %s", maintenanceResponse.getAuthor().getFirstName(), maintenanceResponse.getAuthor().getLastName()));
                    tvReportedByDate.setText(String.format(maintenanceResponse.getCurrentStatusDateForHuman()));
                }

                if(maintenanceResponse.getSupplier() != null) {
                    llContractedBy.setVisibility(View.VISIBLE);
                    tvContractedBy.setText(maintenanceResponse.getSupplier().getName());
                    tvContractedByDate.setText(maintenanceResponse.getSupplier().getDateForHuman());
                }

                if(maintenanceResponse.getCurrentStatus() != null) {
                    llStatus.setVisibility(View.VISIBLE);
                    tvStatusDate.setText(maintenanceResponse.getCurrentStatusDateForHuman());

                    // The status text colours match the header badge backgrounds chosen in
                    // onCreate for the same status.
                    switch(maintenanceResponse.getCurrentStatus()) {
                        case New:
                            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.science_blue));
                            tvStatus.setText(getString(R.string.maintenance_status_new));
                            break;
                        case Working:
                            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.anzac));
                            tvStatus.setText(getString(R.string.maintenance_status_working));
                            break;
                        case TakeInCharge:
                            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.anzac));
                            tvStatus.setText(getString(R.string.maintenance_status_take_in_charge));
                            break;
                        case Canceled:
                            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.brick_red));
                            tvStatus.setText(getString(R.string.maintenance_status_canceled));
                            break;
                        case Closed:
                            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.apple));
                            tvStatus.setText(getString(R.string.maintenance_status_closed));
                            break;
                    }
                }

                if(maintenanceResponse.getMessage() != null) {
                    llMoreInfo.setVisibility(View.VISIBLE);

                    // FROM_HTML_MODE_LEGACY needs API 24 (N); older releases use the one-argument
                    // fromHtml, whose parsing that mode keeps.
                    if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                        tvMoreInfo.setText(Html.fromHtml(maintenanceResponse.getMessage(), Html.FROM_HTML_MODE_LEGACY));
                    else
                        tvMoreInfo.setText(Html.fromHtml(maintenanceResponse.getMessage()));

                }

                // Clears URIs from an earlier response before restarting at index 0, so a repeated
                // onStart does not append duplicates. With a null or empty captures list, no
                // download starts and the attachments section stays hidden.
                if(maintenanceResponse.getCaptures() != null && !maintenanceResponse.getCaptures().isEmpty()) {
                    imageIndex = 0;
                    imagesPath.clear();
                    _apiMaintenanceDetailImages();
                    llAttachments.setVisibility(View.VISIBLE);
                }
                break;

            default:
                Utilities.getToastGenericError(this);
        }
    }

    @Override
    public void onConnectionUnvailable() {

    }

    /**
     * A capture that could not be downloaded ends the chain: the captures shown so far stay.
     */
    @Override
    public void onFailure(int requestId) {
        pbAttachments.setVisibility(View.GONE);
    }

    @Override
    public <T> void onFailure(Response<T> response, int requestID) {

    }

    /**
     * Wraps the downloaded file in a content URI through the app's FileProvider authority so that
     * the gallery activity can read it. The URI is appended in download order, which matches
     * capture order because only one download runs at a time.
     */
    @Override
    public void onSuccess(String key, String filePath, int requestID) {

        File file = new File(filePath);
        Uri contentUri = FileProvider.getUriForFile(this, "com.galtaren.semplice.provider", file);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Thumbnails are squares with side (screen width - 200) / 3 in integer pixels; a
        // 1080-pixel-wide screen gives 880 / 3 = 293.
        int width = metrics.widthPixels - 200;

        switch(requestID) {
            case MAINTENANCES_IMAGE_REQUEST_ID:
                imagesPath.add(contentUri);

                // Captures after the third are still downloaded and added to imagesPath but get no
                // thumbnail, so they can only be reached by swiping in the gallery.
                if(imageIndex == 0)
                    Picasso.get().load(contentUri).resize(width/3, width/3).centerCrop().into(ivImg1);
                else if (imageIndex == 1)
                    Picasso.get().load(contentUri).resize(width/3, width/3).centerCrop().into(ivImg2);
                else if (imageIndex == 2)
                    Picasso.get().load(contentUri).resize(width/3, width/3).centerCrop().into(ivImg3);

                // The chain continues while imageIndex is before the last capture. With 3
                // captures, downloads follow after index 0 and index 1; after index 2 the test 2 <
                // 2 fails and the progress bar is hidden. With one capture the size test fails at
                // once.
                if(maintenanceResponse.getCaptures().size() > 1 && imageIndex < maintenanceResponse.getCaptures().size()-1) {
                    imageIndex++;

                    _apiMaintenanceDetailImages();
                } else {
                    pbAttachments.setVisibility(View.GONE);
                }
                break;
        }
    }
}
