package com.galtaren.semplice.uploadFile;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Retrofit interfaces of the upload calls. Create them with
 * NetworkClient.getRetrofitClient(context).create(APIs.UploadAPIs.class).
 */
public class APIs {

    public interface UploadAPIs {

        /**
         * Uploads one photo of a maintenance as multipart/form-data to
         * condominium/v1/buildings/{buildingId}/maintenances/{maintenanceId}/captures.
         *
         * @param buildingId    - Identificativo del building.
         * @param maintenanceId - Identificativo della manutenzione appena creata. Must not be null,
         *                      or Retrofit throws IllegalArgumentException when the call is made.
         * @param file          - The photo part, built by the caller with its own part name
         *                      ("file") and file name.
         * @param description   - Plain-text part sent under the name "description".
         * @param authorization - Full value of the Authorization header, e.g. "Bearer abc".
         * @return The raw body, unparsed. Retrofit calls onResponse for any HTTP status, so the
         * caller must check response.isSuccessful() to tell a 2xx from an error.
         */
        @Multipart
        @POST("condominium/v1/buildings/{buildingId}/maintenances/{maintenanceId}/captures")
        Call<ResponseBody> uploadImage(@Path("buildingId") String buildingId,
                                       @Path("maintenanceId") String maintenanceId,
                                       @Part MultipartBody.Part file,
                                       @Part("description") RequestBody description,
                                       @Header("Authorization") String authorization);
    }
}
