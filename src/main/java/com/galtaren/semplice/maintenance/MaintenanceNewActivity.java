/*
 * Runs the screen that creates a maintenance request for a building and lets the user add up to
 * three photos to it. The building comes either from a spinner filled from a JSON list in the
 * intent or as a fixed id from the caller. Photos come from the camera or the gallery after a
 * permission chain, are shown in three slots and are queued as Attachment objects. Submitting
 * sends a JSON POST through APIAsyncTask. Its onSuccess reply stores the new maintenance id, then
 * uploads the queued photos one at a time through Retrofit, last first, and closes the screen once
 * the queue is empty. The camera flow relies on imgFile and cameraFilePath being set before the
 * camera opens and read back when its result arrives.
 */
package com.galtaren.semplice.maintenance;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtaren.semplice.R;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.Attachment;
import com.galtaren.semplice.api.JsonPostRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.building.Building;
import com.galtaren.semplice.uploadFile.APIs;
import com.galtaren.semplice.uploadFile.NetworkClient;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularEditText;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;
import com.galtaren.semplice.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Implements APIAsyncTask.Callback so the maintenance POST reports back through onSuccess and the
 * failure hooks below; the photo uploads use Retrofit's own callback instead.
 */
public class MaintenanceNewActivity extends AppCompatActivity implements APIAsyncTask.Callback
{
    /**
     * Identifiers handed to APIAsyncTask with a request and switched on in onSuccess to tell which
     * request answered.
     */
    private static final int MAINTENANCE_POST_REQUEST_ID            = 0;
    private static final int MAINTENANCE_CAPTURES_POST_REQUEST_ID   = 1;

    /**
     * Codes for the runtime permission requests; onRequestPermissionsResult uses them to move from
     * camera to write storage to read storage, in that order.
     */
    private static final int REQUEST_PERMISSION_IMAGE_CAPTURE       = 10001;
    private static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE   = 10002;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE  = 10003;

    /**
     * Codes for startActivityForResult; onActivityResult accepts only these two, and only with
     * RESULT_OK.
     */
    private static final int REQUEST_IMAGE_CAPTURE                  = 1001;
    private static final int REQUEST_GALLERY_CAPTURE                = 1002;

    private ProgressBar pbLoading;
    private AppBarLayout abLayout;
    private RelativeLayout toolbarMaterial;
    private SanFranciscoProRegularEditText etCausal;
    private SanFranciscoProRegularEditText etMoreInfo;
    private ImageView ivActionItem;
    private FrameLayout flActionItem;

    private SharedPreferences settings;
    private SanFranciscoProBoldTextView tvTitle;
    private SanFranciscoProBoldTextView tvCollapsingToolbarTitle;

    private ImageView ivCancelCapturedImg1;
    private ImageView ivCancelCapturedImg2;
    private ImageView ivCancelCapturedImg3;

    /**
     * Containers of the three photo slots. Their visibility is what the slot logic reads: GONE
     * means the slot is free, VISIBLE means it holds a photo.
     */
    private RelativeLayout rlCapturedImg1;
    private RelativeLayout rlCapturedImg2;
    private RelativeLayout rlCapturedImg3;

    /**
     * Each slot image keeps its Attachment as its view tag, which the matching cancel icon uses to
     * take it out of attachments.
     */
    private ImageView ivCapturedImg1;
    private ImageView ivCapturedImg2;
    private ImageView ivCapturedImg3;

    private LinearLayout llCapturePhotos;
    private LinearLayout llPlaceholders;
    private LinearLayout llAddMaintenance;
    private LinearLayout llCondominium;

    private Spinner sCondominium;

    /**
     * Photo file behind the next Attachment: set by createImageFile before the camera opens, or by
     * onActivityResult from a gallery file path.
     */
    private File imgFile;
    private String cameraFilePath;
    private String imageFilePath;

    /**
     * Building the maintenance is created for and the photos are uploaded under. Set from the
     * extras in fixed-building mode, or from the spinner selection at submit time.
     */
    private String buildingId;

    /**
     * Spinner labels, index-aligned with buildings so the selected position picks the matching
     * Building.
     */
    private String[] spinnerItems;
    private ArrayList<Building> buildings;

    /**
     * Photos waiting to be uploaded. Uploads take them from the end, removing one per successful
     * reply.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();

    private AsyncTask asyncTaskMaintenance;

    /**
     * Which screen opened this one: "BuildingsActivity" turns on the building spinner,
     * "maintenanceActivity" hides it and uses a given building id.
     */
    private String activityCaller;

    /**
     * Id returned by the maintenance POST. It stays empty until onSuccess stores it, and each
     * photo upload sends it, so uploads must follow that reply.
     */
    private String maintenanceID = "";

    /**
     * Binds the views, sets the screen mode from the launching intent and wires the click
     * handlers. The extras must hold "activityCaller", plus either "BuildingJSON" or "buildingId"
     * to match it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_new);

        abLayout = (AppBarLayout) findViewById(R.id.abLayout);

        toolbarMaterial = (RelativeLayout) findViewById(R.id.toolbarMaterialDefault);
        etCausal = (SanFranciscoProRegularEditText) findViewById(R.id.etCausal);
        etMoreInfo = (SanFranciscoProRegularEditText) findViewById(R.id.etMoreInfo);

        ivActionItem = (ImageView) toolbarMaterial.findViewById(R.id.ivActionItem);
        ivActionItem.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close));
        ivActionItem.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);

        ivCancelCapturedImg1 = (ImageView) findViewById(R.id.ivCancelCapturedImg1);
        ivCancelCapturedImg2 = (ImageView) findViewById(R.id.ivCancelCapturedImg2);
        ivCancelCapturedImg3 = (ImageView) findViewById(R.id.ivCancelCapturedImg3);

        ivCapturedImg1 = (ImageView) findViewById(R.id.ivCapturedImg1);
        ivCapturedImg2 = (ImageView) findViewById(R.id.ivCapturedImg2);
        ivCapturedImg3 = (ImageView) findViewById(R.id.ivCapturedImg3);

        llCapturePhotos = (LinearLayout) findViewById(R.id.llCapturePhotos);
        llPlaceholders = (LinearLayout) findViewById(R.id.llPlaceholders);

        rlCapturedImg1 = (RelativeLayout) findViewById(R.id.rlCapturedImg1);
        rlCapturedImg2 = (RelativeLayout) findViewById(R.id.rlCapturedImg2);
        rlCapturedImg3 = (RelativeLayout) findViewById(R.id.rlCapturedImg3);

        flActionItem = (FrameLayout) findViewById(R.id.flActionItem);
        tvCollapsingToolbarTitle = (SanFranciscoProBoldTextView) findViewById(R.id.tvCollapsingToolbarTitle);
        tvTitle = (SanFranciscoProBoldTextView) toolbarMaterial.findViewById(R.id.tvTitle);
        llAddMaintenance = (LinearLayout) findViewById(R.id.llAddMaintenance);
        llCondominium = (LinearLayout) findViewById(R.id.llCondominium);
        sCondominium = (Spinner) findViewById(R.id.sCondominium);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();

        // Must be present: it is compared with equals right away, in both mode checks below.
        activityCaller = extras.getString("activityCaller");

        if (activityCaller.equals("BuildingsActivity")) {
            String buildingsJSON = extras.getString("BuildingJSON");
            Gson gson = new Gson();
            // Gson builds a typed list from the JSON array through the TypeToken. The spinner
            // lists the building names in the same order, so two buildings give items at positions
            // 0 and 1.
            buildings = gson.fromJson(buildingsJSON, new TypeToken<ArrayList<Building>>() {}.getType());
            spinnerItems = new String[buildings.size()];

            for (int i = 0; i < buildings.size(); i++) {
                spinnerItems[i] = buildings.get(i).getName();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sCondominium.setAdapter(adapter);
        }

        if (activityCaller.equals("maintenanceActivity")) {
            // In this mode the caller fixes the building and the spinner row is hidden, so the
            // submit handler keeps this id as it is.
            buildingId = extras.getString("buildingId");
            llCondominium.setVisibility(View.GONE);
        }

        // Tint the cancel icons red
        ivCancelCapturedImg1.getDrawable().setColorFilter(getResources().getColor(R.color.brick_red), PorterDuff.Mode.SRC_IN);
        ivCancelCapturedImg2.getDrawable().setColorFilter(getResources().getColor(R.color.brick_red), PorterDuff.Mode.SRC_IN);
        ivCancelCapturedImg3.getDrawable().setColorFilter(getResources().getColor(R.color.brick_red), PorterDuff.Mode.SRC_IN);

        // Shows the title in the toolbar only when the app bar is fully collapsed. With a total
        // scroll range of 300 px, an offset of -300 gives 300 >= 300 and copies the large title,
        // while -150 clears it. An offset of 0 (fully expanded) leaves the text as it was.
        abLayout.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (offset != 0) {
                    if (Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {
                        tvTitle.setText(tvCollapsingToolbarTitle.getText().toString());
                    } else {
                        tvTitle.setText("");
                    }
                }
            }
        });

        flActionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without saving. The exit animation is set right after finish so it
                // replaces the default transition.
                finish();
                overridePendingTransition(0, R.anim.from_top_to_bottom);
            }
        });

        // Hiding a slot frees it for the next photo and drops its photo from the uploads. The
        // placeholders come back once all three are hidden.
        ivCancelCapturedImg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlCapturedImg1.setVisibility(View.GONE);
                // Removal is by object: the tag is the Attachment stored when the slot was filled,
                // so only that photo leaves the upload queue.
                attachments.remove(ivCapturedImg1.getTag());
                _checkShowPlaceholders();
            }
        });

        ivCancelCapturedImg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlCapturedImg2.setVisibility(View.GONE);
                attachments.remove(ivCapturedImg2.getTag());
                _checkShowPlaceholders();
            }
        });

        ivCancelCapturedImg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlCapturedImg3.setVisibility(View.GONE);
                attachments.remove(ivCapturedImg3.getTag());
                _checkShowPlaceholders();
            }
        });

        llCapturePhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three slots shown means the limit is reached, so a toast is shown instead of
                // any capture.
                if (rlCapturedImg1.getVisibility() != View.GONE && rlCapturedImg2.getVisibility() != View.GONE && rlCapturedImg3.getVisibility() != View.GONE) {
                    Toast.makeText(MaintenanceNewActivity.this, getResources().getString(R.string.max_three_images), Toast.LENGTH_LONG).show();
                    return;
                }

                if (ContextCompat.checkSelfPermission(MaintenanceNewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MaintenanceNewActivity.this, Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION_IMAGE_CAPTURE);
                    } else {
                        ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION_IMAGE_CAPTURE);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(MaintenanceNewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MaintenanceNewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                        } else {
                            ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(MaintenanceNewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(MaintenanceNewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                            } else {
                                ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                            }
                        } else {
                            _capturePhoto();
                        }
                    }
                }
            }
        });

        llAddMaintenance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String causal = etCausal.getText().toString();
                String moreInfo = etMoreInfo.getText().toString();

                if (activityCaller.equals("BuildingsActivity")) {
                    // The building is read at submit time from the spinner's current position, so
                    // the last selection counts. String.format with %s turns the id into its
                    // string form for the URL path.
                    buildingId = String.format("%s", buildings.get(sCondominium.getSelectedItemPosition()).getBuildingId());
                }

                // Both title and description are required. An empty field stops the submit before
                // any network call or progress dialog.
                if (TextUtils.isEmpty(causal) || TextUtils.isEmpty(moreInfo)) {
                    Toast.makeText(MaintenanceNewActivity.this, getResources().getString(R.string.all_fields_mandatory), Toast.LENGTH_LONG).show();
                } else {
                    _apiAddMaintenance(causal, moreInfo, buildingId);
                }
            }
        });

        // Both the capture row and the placeholder area lead to _doPhoto, which checks the slot
        // limit and the permissions before offering camera or gallery.
        llCapturePhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _doPhoto();
            }
        });

        llPlaceholders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _doPhoto();
            }
        });
    }

    /**
     * Continues the permission chain that _doPhoto starts: camera, then write storage, then read
     * storage. Each grant asks for the next missing permission. When none is missing, it opens the
     * camera straight away rather than the camera-or-gallery dialog. A denial, or an empty result
     * array from a cancelled request, ends the chain with no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_IMAGE_CAPTURE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Write storage is needed because the camera writes its picture into a file
                    // under public DCIM that createImageFile creates.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                    }

                    // All permissions granted: open the camera
                    else
                    {
                        _capturePhoto();
                    }
                }
                break;

            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Read storage comes last in the chain; its own case below opens the camera
                    // once it is granted.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                    }

                    // All permissions granted: open the camera
                    else
                    {
                        _capturePhoto();
                    }
                }

                break;

            case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted: open the camera
                    _capturePhoto();
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Creates the maintenance on the server with a JSON POST of title and message to the
     * building's maintenances path. The reply arrives in onSuccess under
     * MAINTENANCE_POST_REQUEST_ID, which starts the photo uploads. The progress dialog shown here
     * stays up until that chain, or a failure callback, dismisses it.
     */
    public void _apiAddMaintenance(final String causal, final String moreInfo, final String buildingId) {
        Utilities.showProgressDialog(this);
        Uri.Builder builder = new Uri.Builder();
        // appendPath encodes each segment, so the building id becomes a single path segment even
        // if it holds reserved characters.
        builder.scheme("https")
                .authority("api.maintenance-portal.example")
                .appendPath("condominium")
                .appendPath("v1")
                .appendPath("buildings")
                .appendPath(buildingId)
                .appendPath("maintenances");

        // The keys are the server's field names: the causal text goes as title and the extra info
        // as message.
        Map<String, Object> params = new HashMap<>();
        params.put("title", causal);
        params.put("message", moreInfo);

        // The reply body is parsed into MaintenanceNewResponse, which onSuccess casts back from
        // getResponseItem.
        asyncTaskMaintenance = APIAsyncTask.doRequest(this, new JsonPostRequest(builder, params), MaintenanceNewResponse.class, this, MAINTENANCE_POST_REQUEST_ID, true, settings);
    }

    /**
     * Uploads one photo as multipart to the maintenance just created, using buildingId and
     * maintenanceID, so it must run only after the POST reply has set maintenanceID. Each success
     * calls it again for the next photo from the end of attachments, so photos A, B, C go up as C,
     * B, A. The chain closes the screen once the list is empty.
     */
    public void _apiAddMaintenanceCaptures(final Attachment attachment) {
        APIs.UploadAPIs uploadAPIs = NetworkClient.getRetrofitClient(this).create(APIs.UploadAPIs.class);

        File file = attachment.getFile();
        // The file on disk is sent, not the scaled bytes kept in the Attachment. The part is named
        // "file" and keeps the file's own name.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        // Fixed text part sent beside the image as its description.
        RequestBody descBody = RequestBody.create(MediaType.parse("text/plain"), "image-type");

        // The access token is read from the default preferences under "accessToken" and sent in a
        // Bearer authorization header.
        Call resultCall = uploadAPIs.uploadImage(buildingId, maintenanceID, body, descBody, "Bearer " + settings.getString("accessToken", ""));

        // Uploads the attachments one by one, starting from the last one.
        resultCall.enqueue(new retrofit2.Callback() {
            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                // An error status (401, 500...) is a failed upload, not a sent photo.
                if (!response.isSuccessful()) {
                    onFailure(call, new retrofit2.HttpException(response));
                    return;
                }

                // Only a successful reply drops the last photo, which is the one just sent. On
                // failure it stays in the list with the rest.
                attachments.remove(attachments.size() - 1);

                if (attachments.size() > 0) {
                    _apiAddMaintenanceCaptures(attachments.get(attachments.size() - 1));
                } else {
                    Utilities.dismissProgressDialog(MaintenanceNewActivity.this);
                    Toast.makeText(MaintenanceNewActivity.this, getResources().getString(R.string.maintenance_created_successfully), Toast.LENGTH_SHORT).show();

                    // Waits 2000 ms before closing so the toast can be seen. The path in onSuccess
                    // with no photos finishes at once instead.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Any failure, whether transport or HTTP status, stops the chain with the photo
                // just tried and every photo still queued left in attachments. The screen stays
                // open.
                Utilities.dismissProgressDialog(MaintenanceNewActivity.this);
                Toast.makeText(MaintenanceNewActivity.this, getResources().getString(R.string.maintenance_new_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Turns a camera or gallery result into a filled slot and a queued Attachment. Cancelled
     * results and other request codes are ignored. Every accepted result ends by re-checking the
     * placeholders.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_GALLERY_CAPTURE))
        {
            Bitmap bitmap = null;

            // The camera wrote to the file from createImageFile, so the bitmap is read back from
            // cameraFilePath and not from the returned intent.
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // THIS METHOD IS DEPRECATED BUT IT DOES EXACTLY WHAT WE NEED
                try {
                    // Any error leaves bitmap null, so no slot is filled, no attachment is added
                    // and the user is told.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(cameraFilePath));
                } catch (Exception e) {
                }
            } else {
                // The picked content URI is resolved to a file path through the DATA column,
                // because the upload needs a File.
                Uri selectedImage = data.getData();

                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);

                if (c != null) {
                    c.moveToFirst();

                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String picturePath = c.getString(columnIndex);
                    c.close();

                    // Many providers give no path: then bitmap stays null, as for a failed read.
                    if (picturePath != null) {
                        bitmap = BitmapFactory.decodeFile(picturePath);
                        imgFile = new File(picturePath);
                    }
                }

                // Set even when no path was found, so after a gallery pick cameraFilePath holds
                // the picked URI.
                cameraFilePath = selectedImage.toString();
            }

            if (bitmap != null) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Scales to 1024 px wide and keeps the aspect ratio. The height is 1024 * height /
                // width in integer math, so 4000 x 3000 gives 1024 x 768 and 3000 x 4000 gives
                // 1024 x 1365.
                bitmap = Bitmap.createScaledBitmap(bitmap, 1024, (1024 * bitmap.getHeight()/bitmap.getWidth()), false);

                // The upload sends attachment.getFile(), so imgFile must point at this photo by
                // this point. The slot's photo keeps it as its tag, so its cancel icon removes it.
                Attachment attachment = new Attachment(Utilities.getByteFromBitmap(bitmap), "file", "file.jpg", "image/jpeg", imgFile);
                attachments.add(attachment);

                // Fills the first free slot in the order 1, 2, 3. If all three are visible, slot 1
                // takes the new photo; _doPhoto's limit check stops a new pick before that point.
                if (rlCapturedImg1.getVisibility() == View.GONE || (rlCapturedImg1.getVisibility() == View.VISIBLE && rlCapturedImg2.getVisibility() == View.VISIBLE && rlCapturedImg3.getVisibility() == View.VISIBLE)) {
                    ivCapturedImg1.setImageBitmap(bitmap);
                    ivCapturedImg1.setTag(attachment);
                    rlCapturedImg1.setVisibility(View.VISIBLE);
                } else if (rlCapturedImg2.getVisibility() == View.GONE) {
                    ivCapturedImg2.setImageBitmap(bitmap);
                    ivCapturedImg2.setTag(attachment);
                    rlCapturedImg2.setVisibility(View.VISIBLE);
                } else if (rlCapturedImg3.getVisibility() == View.GONE) {
                    ivCapturedImg3.setImageBitmap(bitmap);
                    ivCapturedImg3.setTag(attachment);
                    rlCapturedImg3.setVisibility(View.VISIBLE);
                }

            } else {
                // Covers a failed camera read, a failed decode and a gallery URI with no file path
                // alike.
                Utilities.getToastGenericError(this);
            }

            // Runs on every accepted result, so the placeholders hide as soon as any slot is
            // shown.
            _checkShowPlaceholders();
        }
    }

    /**
     * Handles APIAsyncTask replies by request id. After the maintenance POST it stores the new id
     * and starts the uploads from the end of attachments. With no photos it dismisses the dialog
     * and closes the screen at once.
     */
    @Override
    public <T> void onSuccess(Response<T> response, int requestIdentifier) {
        switch (requestIdentifier) {
            case MAINTENANCE_POST_REQUEST_ID:
                MaintenanceNewResponse maintenanceNewResponse = (MaintenanceNewResponse) response.getResponseItem();
                // Must be stored before the first upload, because the upload call sends it.
                maintenanceID = maintenanceNewResponse.getMaintenanceId();

                if (attachments != null && attachments.size() > 0) {
                    _apiAddMaintenanceCaptures(attachments.get(attachments.size() - 1));
                } else {
                    Utilities.dismissProgressDialog(this);
                    Toast.makeText(this, getResources().getString(R.string.maintenance_created_successfully), Toast.LENGTH_LONG).show();
                    finish();
                }

                break;

            case MAINTENANCE_CAPTURES_POST_REQUEST_ID:
                // Same step as the Retrofit callback: the photo just sent is the last one, so it
                // is removed before the next last one is sent.
                attachments.remove(attachments.size() - 1);

                if (attachments.size() > 0) {
                    _apiAddMaintenanceCaptures(attachments.get(attachments.size() - 1));
                } else {
                    Toast.makeText(this, getResources().getString(R.string.maintenance_created_successfully), Toast.LENGTH_LONG).show();
                    finish();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Each failure hook lets Utilities react to the response, then dismisses the progress dialog
     * opened at submit. The fields and queued photos are left as they are, so the user can submit
     * again.
     */
    @Override
    public <T> void onFailure(Response<T> response, int requestIdentifier) {
        Utilities.onFailureAction(this, response);
        Utilities.dismissProgressDialog(this);
    }

    @Override
    public <T> void onUnauthorized(Response<T> response, int requestIdentifier) {
        Utilities.onUnauthorizedResponse(this, response, settings);
        Utilities.dismissProgressDialog(this);
    }

    @Override
    public <T> void onForbidden(Response<T> response, int requestIdentifier) {
        Utilities.onForbiddenAction(this);
        Utilities.dismissProgressDialog(this);
    }

    /**
     * Called when there is no connection. Like the other failure hooks, it leaves attachments and
     * maintenanceID unchanged.
     */
    @Override
    public void onConnectionUnvailable() {
        Utilities.getToastInternetConnectionError(this);
        Utilities.dismissProgressDialog(this);
    }

    /**
     * Builds a bottom dialog with camera, gallery and cancel rows, added in code to an inflated
     * container. The camera row calls _capturePhoto directly, so callers must check all three
     * permissions first, as _doPhoto does.
     */
    public void retrieveMediaCustomDialog()
    {
        final Dialog alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout llDialog = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_actions_filter, null);
        alertDialog.setContentView(llDialog);
        // A transparent window background leaves only the rows' own drawables visible, and the
        // full-width layout lets each row span the screen.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Show the dialog at the bottom of the screen
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // This params object is shared by the two option rows and puts 5 dp under each. The cancel
        // row gets its own params with 10 dp above and below.
        layoutParams.setMargins(0, 0, 0, (int) Utilities.convertDpToPixel(5));

        // 12 dp of padding on every side of each row, converted to pixels once and reused.
        int spacingTv = (int) Utilities.convertDpToPixel(12);

        SanFranciscoProRegularTextView tvCapturePhoto = new SanFranciscoProRegularTextView(this);
        tvCapturePhoto.setBackground(ContextCompat.getDrawable(this, R.drawable.button_dialog_custom));
        tvCapturePhoto.setPadding(spacingTv, spacingTv, spacingTv, spacingTv);
        tvCapturePhoto.setTextSize(18);
        tvCapturePhoto.setGravity(Gravity.CENTER);
        tvCapturePhoto.setText(getString(R.string.capture_photo));
        tvCapturePhoto.setTextColor(ContextCompat.getColor(this, R.color.black));
        tvCapturePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera result comes back through onActivityResult with
                // REQUEST_IMAGE_CAPTURE.
                _capturePhoto();
                alertDialog.dismiss();
            }
        });

        llDialog.addView(tvCapturePhoto, layoutParams);

        SanFranciscoProRegularTextView tvChooseFromGallery = new SanFranciscoProRegularTextView(this);
        tvChooseFromGallery.setBackground(ContextCompat.getDrawable(this, R.drawable.button_dialog_custom));
        tvChooseFromGallery.setPadding(spacingTv, spacingTv, spacingTv, spacingTv);
        tvChooseFromGallery.setTextSize(18);
        tvChooseFromGallery.setGravity(Gravity.CENTER);
        tvChooseFromGallery.setText(getString(R.string.choose_from_gallery));
        tvChooseFromGallery.setTextColor(ContextCompat.getColor(this, R.color.black));
        tvChooseFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back through onActivityResult with
                // REQUEST_GALLERY_CAPTURE.
                _pickFromGallery();
                alertDialog.dismiss();
            }
        });

        llDialog.addView(tvChooseFromGallery, layoutParams);

        LinearLayout.LayoutParams layoutParamsCancel = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        SanFranciscoProBoldTextView tvCancel = new SanFranciscoProBoldTextView(this);
        tvCancel.setBackground(ContextCompat.getDrawable(this, R.drawable.button_dialog_custom));
        tvCancel.setPadding(spacingTv, spacingTv, spacingTv, spacingTv);
        layoutParamsCancel.setMargins(0, (int) Utilities.convertDpToPixel(10), 0, (int) Utilities.convertDpToPixel(10));
        tvCancel.setTextSize(18);
        tvCancel.setGravity(Gravity.CENTER);
        tvCancel.setTextColor(ContextCompat.getColor(this, R.color.black));
        tvCancel.setText(getResources().getString(R.string.cancel));
        // Only the cancel row is upper-cased and uses the bold font, which sets it apart from the
        // two choices.
        tvCancel.setAllCaps(true);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        llDialog.addView(tvCancel, layoutParamsCancel);
        alertDialog.show();
    }

    /**
     * Launches the camera with a FileProvider URI for a new file, so the full-size picture lands
     * in that file and not as a thumbnail in the result intent. createImageFile runs first and
     * sets imgFile and cameraFilePath, which onActivityResult reads later. If the file cannot be
     * made, the stack trace is printed and no camera opens.
     */
    private void _capturePhoto()
    {
        try
        {
            Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The authority string must match the FileProvider declared for this app, or
            // getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(this, "com.galtaren.semplice.provider", createImageFile());
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(pictureIntent, REQUEST_IMAGE_CAPTURE);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private File createImageFile() throws IOException
    {
        // Create a filename
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp pattern gives year, month and day, then hours, minutes and seconds.
        // createTempFile adds digits after this prefix, so two photos in the same second still get
        // different files.
        String imageFileName = "JPEG_" + timeStamp + "_";

        // Create path of temporary file
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "semplice");
        // The result is not checked: an existing folder is reused, and if the folder cannot be
        // made, createTempFile throws IOException back to _capturePhoto.
        mediaStorageDir.mkdir();

        File imageFile = File.createTempFile(imageFileName, ".jpg", mediaStorageDir);
        imgFile = imageFile;

        cameraFilePath = "file://" + imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Opens a picker for images; onActivityResult resolves its result to a file path.
     */
    private void _pickFromGallery() {
        // Create an intent with action as Intent.ACTION_PICK
        Intent intent = new Intent(Intent.ACTION_PICK);

        // Sets the type as image/*. This ensures only components of type image are selected
        intent.setType("image/*");

        // We pass an extra array with the accepted mime types. This will ensure only components with these MIME types as targeted.
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        // Launching the Intent
        startActivityForResult(intent, REQUEST_GALLERY_CAPTURE);
    }

    /**
     * Shows the placeholder area only while all three slots are hidden. It runs after every add
     * and every cancel, so it follows the slot count.
     */
    private void _checkShowPlaceholders() {
        if (rlCapturedImg1.getVisibility() == View.GONE && rlCapturedImg2.getVisibility() == View.GONE && rlCapturedImg3.getVisibility() == View.GONE) {
            llPlaceholders.setVisibility(LinearLayout.VISIBLE);
        } else {
            llPlaceholders.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Entry point for adding a photo. It refuses once three slots are shown, then asks for the
     * first missing permission in the order camera, write storage, read storage, and
     * onRequestPermissionsResult continues from there. Only when all three are held does it open
     * the camera-or-gallery dialog.
     */
    private void _doPhoto() {
        if (rlCapturedImg1.getVisibility() != View.GONE && rlCapturedImg2.getVisibility() != View.GONE && rlCapturedImg3.getVisibility() != View.GONE) {
            Toast.makeText(MaintenanceNewActivity.this, getString(R.string.max_three_images), Toast.LENGTH_LONG).show();
            return;
        }

        if (ContextCompat.checkSelfPermission(MaintenanceNewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MaintenanceNewActivity.this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION_IMAGE_CAPTURE);
            } else {
                ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION_IMAGE_CAPTURE);
            }
        } else {
            if (ContextCompat.checkSelfPermission(MaintenanceNewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MaintenanceNewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                }
            } else {
                if (ContextCompat.checkSelfPermission(MaintenanceNewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MaintenanceNewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                    } else {
                        ActivityCompat.requestPermissions(MaintenanceNewActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                    }
                } else {
                    retrieveMediaCustomDialog();
                }
            }
        }
    }
}
