/*
 * Declares the backend HTTP endpoints that ApiClient turns into Retrofit calls. Each path begins
 * with a slash, so Retrofit resolves it from the host root of BASE_URL. Calls return RxJava
 * Observable or Single, and nothing is sent until one is subscribed. Response bodies are converted
 * by Gson. saveAuditLog adds every entry of params to the same form body as its fixed fields.
 */
package com.telnovo.partnersminiscreentester_ble.utilities.api;

import com.telnovo.partnersminiscreentester_ble.models.BrokenScreenStatus;
import com.telnovo.partnersminiscreentester_ble.models.Languages;
import com.telnovo.partnersminiscreentester_ble.models.LinkModel;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Multipart upload of three text parts plus any number of file parts, answered with a
     * BrokenScreenStatus.
     */
    @Multipart
    @POST("/api/restapi/saveMyQrImg")
    Observable<BrokenScreenStatus> saveQrImage(@Part("qrHash") RequestBody qrHash, @Part("companyId") RequestBody companyId, @Part("lightSensor") RequestBody lightSensor, @Part List<MultipartBody.Part> files);

    /**
     * Sends id and app as a URL-encoded form body.
     */
    @FormUrlEncoded
    @POST("/api/restapi/userIdFromPartners")
    Single<String> fetchUserId(@Field("id") String id, @Field("app") String app);

    //get translation
    @GET("/api/v3/translate")
    Single<Languages> translate(@Query("companyId") String companyId, @Query("app") String app, @Query("locale") String locale);

    /**
     * Takes no arguments and parses the response into a LinkModel.
     */
    @GET("/api/company/getCompanyDataByIp")
    Observable<LinkModel> getCompanyData();

//save log
    @FormUrlEncoded
    @POST("/api/AuditLogs/saveAuditLog")
    Single<Object> saveAuditLog(@Field("sessionId") String sessionId, @Field("companyId") String companyId, @Field("event")String event,
                                   @Field("timeStamp") String timeStamp, @FieldMap HashMap<String, String> params);
}
