package com.galtaren.semplice.document;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galtaren.semplice.R;
import com.galtaren.semplice.api.APIAsyncTask;
import com.galtaren.semplice.api.JsonGetRequest;
import com.galtaren.semplice.api.Response;
import com.galtaren.semplice.building.Building;
import com.galtaren.semplice.download.DownloadAsynkTask;
import com.galtaren.semplice.utils.Constants;
import com.galtaren.semplice.utils.GenericActivityCallback;
import com.galtaren.semplice.utils.SanFranciscoProBoldTextView;
import com.galtaren.semplice.utils.SanFranciscoProRegularTextView;
import com.galtaren.semplice.utils.Utilities;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity per la gestione dei documenti.
 */

public class DocumentActivity extends AppCompatActivity implements GenericActivityCallback, APIAsyncTask.Callback, DownloadAsynkTask.Callback {

    private AppBarLayout abLayout;
    private RelativeLayout toolbarMaterial;
    private RelativeLayout rlHeaderExploreResources;
    private RelativeLayout rlHeader;
    private ImageView ivActionItem;
    private SanFranciscoProBoldTextView tvCondominiumName;
    private SanFranciscoProRegularTextView tvCondominiumDescription;
    private SanFranciscoProRegularTextView tvEmptyList;
    private SanFranciscoProBoldTextView tvExploreResources;
    private RecyclerView rvDocuments;
    private SanFranciscoProBoldTextView tvTitle;
    private SanFranciscoProBoldTextView tvCollapsingToolbarTitle;
    private DocumentsAdapter documentsAdapter;
    private StorageResponse storageResponse;
    /**
     * Kept so that onStop can cancel the request if it is still running.
     */
    private AsyncTask asyncTaskDocuments;
    private AsyncTask asyncTaskFile;
    private AsyncTask asyncTaskDownloadFile;
    private ProgressBar pbLoading;
    private ProgressBar pbSurface;
    private ArrayList<Document> documents = new ArrayList<>();
    private Building building;
    /**
     * Folder names the user has opened. The last element is the current folder, and an empty stack
     * means the root of the current scope.
     */
    private ArrayList<String> documentsStack;
    private String folderId;
    private SwipeRefreshLayout srlRefreshReloadDocuments;
    /**
     * Kept across the permission request so that onRequestPermissionsResult can start the download
     * of the same file.
     */
    private Document sempliceFile;

    /* Costante per la request della lista dei documenti. */
    private static final int DOCUMENTS_REQUEST_ID = 2;

    /* Costante per la request di download di un file. */
    private static final int DOCUMENT_FILE_REQUEST_ID = 7;

    /* Costante per la richiesta di un activity result dell' activity degli appartamenti. */
    private static final int PICK_APARTMENT_REQUEST = 1;

    /* Costante per il ripristino, dell' activity degli appartamenti. */
    public static final int PICK_APARTMENT_RESULT = 4;

    /* Costante per il ripristino, dell' activity dei building .*/
    public static final int PICK_BUILDING_RESULT = 5;

    /**
     * Request code for the storage permission. onRequestPermissionsResult compares against it to
     * resume the download.
     */
    public static final int WRITE_FILE_PERMISSION_ID = 6;

    /**
     * Null means documents are loaded for the whole building. Otherwise it holds the ID returned
     * by ApartmentsAdapter as a String.
     */
    private String apartmentId;
    private SharedPreferences settings;
    private static final String TAG = "DocumentActivity";



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);

        /* Inizializzazione dei componenti grafici della UI. */
        abLayout = findViewById(R.id.abLayout);
        toolbarMaterial = findViewById(R.id.toolbarMaterialDefault);
        ivActionItem = toolbarMaterial.findViewById(R.id.ivActionItem);
        tvCollapsingToolbarTitle = findViewById(R.id.tvCollapsingToolbarTitle);
        tvCondominiumDescription = findViewById(R.id.tvCondominiumDescription);
        tvCondominiumName = findViewById(R.id.tvBuildingName);
        tvTitle = toolbarMaterial.findViewById(R.id.tvTitle);
        tvEmptyList = findViewById(R.id.tvEmptyList);
        tvExploreResources = findViewById(R.id.tvExploreResources);
        srlRefreshReloadDocuments = findViewById(R.id.srRefreshReloadDocuments);
        rlHeaderExploreResources = findViewById(R.id.rlHeaderExploreResources);
        pbLoading = findViewById(R.id.pbLoading);
        pbSurface = findViewById(R.id.pbSurface);
        rvDocuments = findViewById(R.id.rvDocuments);
        rlHeader = findViewById(R.id.rlHeader);

        /* Setto di default la visibilità della lista delle risorse. */
        rlHeaderExploreResources.setVisibility(View.GONE);

        /* Setto di default la visibilità dell' imageView icona di chiusura. */
        ivActionItem.setVisibility(View.GONE);

        /* Inizializzo il preferences manager per l' accesso alle shared preferences. */
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        /* Inizializzo lo stack delle cartelle visitate. */
        documentsStack = new ArrayList<>();

        /* Recupero dati passati dall' activity padre. */
        Gson gson = new Gson();
        // The "BuildingJSON" extra is required. Without it Gson yields null and the next line
        // throws.
        building = gson.fromJson(getIntent().getStringExtra("BuildingJSON"), Building.class);

        /* Inizializzazione dei components della UI, con dati dinamici. */
        tvCondominiumName.setText(building.getName());
        tvCondominiumDescription.setText(String.format("%s %s", building.getAddress(), building.getAddressNumber()));

        /* Listener per il collapse della Toolbar material. */
        abLayout.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (offset != 0) {
                    if (Math.abs(offset) >= appBarLayout.getTotalScrollRange()) {
                        // When the bar is fully collapsed, the toolbar shows the collapsing
                        // title's text. In between, the title is cleared.
                        tvTitle.setText(tvCollapsingToolbarTitle.getText().toString());
                    } else {
                        tvTitle.setText("");
                    }
                }
            }
        });

        /* Listener al click sull' header degli appartamenti. */
        rlHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DocumentActivity.this, ApartmentsActivity.class);
                Gson gson = new Gson();
                Bundle bundle = new Bundle();
                bundle.putString("BuildingJSON", gson.toJson(building));
                // Passing the current apartmentId lets ApartmentsActivity highlight the matching
                // row. Null highlights the building row instead.
                bundle.putString("apartmentID", apartmentId);
                intent.putExtras(bundle);
                startActivityForResult(intent, PICK_APARTMENT_REQUEST);
                overridePendingTransition(R.anim.from_bottom_to_top, 0);

            }
        });

        /* Listener al click sull' header delle risorse: torna alla cartella precedente. */
        rlHeaderExploreResources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header stays visible until the parent's list arrives (see onSuccess), so a
                // second quick tap may find the stack already empty: the root has no parent to pop.
                // Popping the final entry reloads the root.
                if(documentsStack.size() > 0){
                    documentsStack.remove(documentsStack.size() -1);
                    _apiDocuments();
                }
            }
        });


        /* Listener per l azione swipe to refresh dell'activity */
        srlRefreshReloadDocuments.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearDocuments();
                _apiDocuments();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, so the list is fetched again after
        // returning from another screen.
        _apiDocuments();
        // A download that onStop cancelled before it finished starts again.
        if(asyncTaskDownloadFile != null && asyncTaskDownloadFile.isCancelled()){
            _apiDownloadFile();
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

    @Override
    protected void onStop() {
        super.onStop();
        /* Interruzione della request per il recupero dei documenti, se ancora in esecuzione. */
        if(asyncTaskDocuments != null){
            // cancel(true) also interrupts the worker thread if the task is already running.
            asyncTaskDocuments.cancel(true);
        }

        /* Interruzione della request per il recupero del file, se ancora in esecuzione. */
        if(asyncTaskDownloadFile != null && asyncTaskDownloadFile.getStatus() != AsyncTask.Status.FINISHED){
            asyncTaskDownloadFile.cancel(true);
        }
    }

    /**
     * Metodo che gestisce l activity result in base al codice.
     * @param requestCode - Codice della requestCode.
     * @param resultCode - Codice del risultato.
     * @param data - Dati passati dall altra activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the apartment picker is handled. Any other result code, such as a back press,
        // leaves the current scope and folder unchanged.
        switch (requestCode){
            case PICK_APARTMENT_REQUEST:
                if(resultCode == PICK_APARTMENT_RESULT){
                    /* Vengo dall' activity degli appartamenti. */
                    tvCondominiumDescription.setText(String.format("%s", data.getStringExtra("description")));
                    rlHeaderExploreResources.setVisibility(View.GONE);
                    apartmentId = data.getStringExtra("id");
                    // Changing scope restarts navigation from the root, because folder names
                    // belong to the previous scope.
                    documentsStack.clear();
                    folderId = null;
                    _apiDocuments();
                }else if(resultCode == PICK_BUILDING_RESULT){
                    /* Vengo dall' activity dei building. */
                    tvCondominiumDescription.setText(String.format("%s %s", building.getAddress(), building.getAddressNumber()));
                    rlHeaderExploreResources.setVisibility(View.GONE);
                    documentsStack.clear();
                    apartmentId = null;
                    folderId = null;
                    _apiDocuments();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Implemento l' interfaccia GenericActivityCallback.
     * @param bundle - Dati del documento cliccato.
     */
    @Override
    public void onItemSelected(Bundle bundle) {
        // Type 0 is treated as a folder: its name is pushed and the list reloads. Any other value
        // is handled as a file described by "fileJSON".
        if(bundle.getInt("type") == Constants.TYPE_FOLDER){
            clearDocuments();
            documentsStack.add(bundle.getString("folderName"));
            _apiDocuments();
        }else{
            sempliceFile = new Gson().fromJson(bundle.getString("fileJSON"), Document.class);
            try{
                // If the permission is missing, the download is deferred to
                // onRequestPermissionsResult, which uses the sempliceFile stored above.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    _apiDownloadFile();
                }else{
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_FILE_PERMISSION_ID);
                }
            }catch(Exception e){
                // Failures are only logged, together with the chosen file's name.
                Log.i(TAG, " onItemSelected "+sempliceFile.getName());
            }

        }
    }

    /**
     * Metodo che consente di effettuare una request al Backend di Semplice
     * per il recupero dei documenti del building o dell' appartamento.
     */
    private void _apiDocuments(){
        /* Mostra il progress bar di caricamento. */
        pbLoading.setVisibility(View.VISIBLE);

        /* Nasconde la lista dei documenti. */
        rvDocuments.setVisibility(View.GONE);

        /* Creo l' uri per la request al Backend Rest. */
        Uri.Builder uri = new Uri.Builder();
        uri.scheme("https")
                .authority("api.condo-service.example")
                .appendPath("condominium")
                .appendPath("v1")
                .appendPath("storages");

        if(apartmentId != null){
            uri.appendPath("apartments")
                    .appendPath(apartmentId);
        }else{
            uri.appendPath("buildings")
                    .appendPath(String.format("%s", building.getBuildingId()));
        }

        if(documentsStack.size() > 0){
            // Only the innermost folder name is sent, not the whole path.
            uri.appendQueryParameter("folder", documentsStack.get(documentsStack.size() -1));
        }

        /* Setup della request merged con l uri per la request. */
        JsonGetRequest jsonGetRequest = new JsonGetRequest(uri, null);

        /* Richiamo del metodo asincrono per la HTTP request. */
        asyncTaskDocuments = APIAsyncTask.doRequest(this, jsonGetRequest, StorageResponse.class, this, DOCUMENTS_REQUEST_ID, true, settings);
    }

    /**
     * Metodo che consente di effettuare una request al Backend di Semplice
     * per il download del file selezionato.
     */
    private void _apiDownloadFile() {
        /* Mostra il progress bar della UI. */
        pbSurface.setVisibility(View.VISIBLE);

        /* Creo l' uri per la request al Backend Rest. */
        Uri.Builder uri = new Uri.Builder();
        // For example, building 12 and file "a.pdf" give
        // .../storages/buildings/12/file?folder=a.pdf. The same name is also passed as the local
        // file name.
        uri.scheme("https")
                .authority("api.condo-service.example")
                .appendPath("condominium")
                .appendPath("v1")
                .appendPath("storages")
                .appendPath("buildings")
                .appendPath(String.format("%s", building.getBuildingId()))
                .appendPath("file")
                .appendQueryParameter("folder", sempliceFile.getName());

        /* Richiamo del metodo asincrono per la HTTP request. */
        asyncTaskDownloadFile = DownloadAsynkTask.doRequest(this, uri, this, sempliceFile.getName(), DOCUMENT_FILE_REQUEST_ID, settings);
    }

    /**
     * Implementazioni dei metodi e costanti dell' interfaccia APIAsyncTask.Callback.
     * @param response - Dati della response del backend di Semplice.
     * @param requestId - Identificativo riferito al chiamante e al tipo di operazione.
     * @param <T> - Classe per associare la response ad un modello specifico.
     */
    @Override
    public <T> void onSuccess(final Response<T> response, int requestId) {
        // The header shows the current folder name whenever the stack is not empty.
        if(documentsStack.size() > 0){
            rlHeaderExploreResources.setVisibility(View.VISIBLE);
            tvExploreResources.setText(documentsStack.get(documentsStack.size() - 1));
        }else{
            rlHeaderExploreResources.setVisibility(View.GONE);
        }
        pbLoading.setVisibility(View.GONE);
        /* Inizializzazione della lista delle risorse . */
        documents = new ArrayList<>();

        /* Recupero la response tipizzata. */
        storageResponse = (StorageResponse) response.getResponseItem();

        if(storageResponse.folders != null && storageResponse.folders.size() > 0){
            for(Folder folder : storageResponse.folders){
                // Folders are stored with size 0 and null type and extension.
                documents.add(new Document(folder.getName(), 0, null, folder.getId(), null));
            }
        }

        if(storageResponse.files != null && storageResponse.files.size() > 0){
            for(SempliceFile file : storageResponse.files){
                documents.add(new Document(file.getName(), file.getSize(), file.getFileType(), file.getId(), file.getExtension()));
            }
        }

        /* Creazione della lista dei documenti. */
        documentsAdapter = new DocumentsAdapter(this, documents);
        rvDocuments.setAdapter(documentsAdapter);
        documentsAdapter.notifyDataSetChanged();

        // An empty result shows the empty-list text and keeps the list hidden, since _apiDocuments
        // hid it at the start of the request.
        if(documents.size() == 0){
            tvEmptyList.setVisibility(View.VISIBLE);
        }else{
            rvDocuments.setVisibility(View.VISIBLE);
            tvEmptyList.setVisibility(View.GONE);
        }

        // Stops the swipe spinner when this load came from a pull to refresh.
        if(srlRefreshReloadDocuments.isRefreshing()){
            srlRefreshReloadDocuments.setRefreshing(false);
        }
    }

    /**
     * Implementazioni del metodo dell' interfaccia APIAsyncTask.Callback per la gestione di una response di errore da parte del Backend.
     * @param response Response del Backend Rest Service.
     * @param requestId Identificativo della request.
     * @param <T> Response dei dati del Backend Rest.
     */
    @Override
    public <T> void onFailure(Response<T> response, int requestId) {
        // Each failure path hides the loading bar and stops a pull to refresh, but leaves the
        // document list hidden.
        Utilities.onFailureAction(this, response);
        pbLoading.setVisibility(View.GONE);
        srlRefreshReloadDocuments.setRefreshing(false);
    }

    /**
     * Implementazioni del metodo dell' interfaccia APIAsyncTask.Callback per la gestione del status di failure(401) response 401 HTTP Code da parte del Backend.
     * @param response Response del Backend Rest Service.
     * @param requestId Identificativo della request.
     * @param <T> Response dei dati del Backend Rest.
     */
    @Override
    public <T> void onUnauthorized(Response<T> response, int requestId) {
        Utilities.onUnauthorizedResponse(this, response, settings);
        pbLoading.setVisibility(View.GONE);
        srlRefreshReloadDocuments.setRefreshing(false);
    }

    /**
     * Implementazioni del metodo dell' interfaccia APIAsyncTask.Callback per la gestione del status di failure(403) response 403 HTTP Code da parte del Backend.
     * @param response Response del Backend Rest Service.
     * @param requestId Identificativo della request.
     * @param <T> Response dei dati del Backend Rest.
     */
    @Override
    public <T> void onForbidden(Response<T> response, int requestId) {
        Utilities.onForbiddenAction(this);
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Implementazione del metodo onConnectionUnvailable() dell' interfaccia APIAsyncTask.Callback.
     * Mostra un Toast nel caso in cui la rete non sia disponibile. It also answers an offline
     * download (DownloadAsynkTask.Callback), so the download's spinner is hidden too.
     */
    @Override
    public void onConnectionUnvailable() {
        Utilities.getToastInternetConnectionError(this);
        pbLoading.setVisibility(View.GONE);
        pbSurface.setVisibility(View.GONE);
        srlRefreshReloadDocuments.setRefreshing(false);
    }

    /**
     * Metodo che elimina i documenti dalla lista.
     */
    private void clearDocuments(){
        /* Pulisce la lista dei documenti. */
        documents.clear();
        // Detaching the adapter keeps the RecyclerView from drawing rows from the list that was
        // just emptied before the reload arrives.
        rvDocuments.setAdapter(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty result from an interrupted dialog, does nothing. The file stays
        // unopened.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            switch (requestCode) {
                case WRITE_FILE_PERMISSION_ID:
                    _apiDownloadFile();
                    break;
            }
        }
    }

    @Override
    public void onSuccess(String fileName, String filePath, int requestId) {
        pbSurface.setVisibility(View.GONE);

        // The MIME type is derived from the extension of the downloaded file's name, encoded first
        // because getFileExtensionFromUrl finds no extension in a name with spaces. An unknown
        // extension yields a null type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(fileName));
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        File file = new File(filePath);
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its paths. Otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, "com.galtaren.semplice.provider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            Toast.makeText(this, "No handler for this type of file.", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onFailure(int requestId) {
        pbSurface.setVisibility(View.GONE);
        Utilities.getToastGenericError(this);
    }
}
