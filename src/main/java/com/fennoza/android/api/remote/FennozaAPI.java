/*
 * Declares the server's HTTP endpoints as a Retrofit interface, covering login, full and
 * incremental change downloads, per-model create, update and delete, and client error reporting.
 * Every call except authenticate passes the auth token as the user_credentials query parameter.
 * Each method declares APIException, which matches the exceptions produced by the client's error
 * handler.
 */
package com.fennoza.android.api.remote;

import com.fennoza.android.api.remote.exception.APIException;
import com.fennoza.android.api.remote.model.RemoteModel;
import com.fennoza.android.api.remote.model.RemoteUserChanges;

import java.util.List;
import java.util.Map;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface FennozaAPI {

    public static final String PARAM_AUTH_TOKEN = "user_credentials";
    public static final String PARAM_SYNC_MARK = "usn";
    public static final String PARAM_ACTIONS_IDS = "ids[]";
    public static final String PARAM_EXCLUEDE_COMMENTS = "exclude_comments";
    public static final String PARAM_USERNAME = "email";
    public static final String PARAM_PASSWORD = "password";


    /**
     * Sends email and password as form fields, and the JSON response is mapped onto Credentials.
     */
    @FormUrlEncoded
    @POST("/authenticate")
    Credentials authenticate(@Field(PARAM_USERNAME) String username, @Field(PARAM_PASSWORD) String password) throws APIException;


    /**
     * Downloads only the changes after the given usn sync mark. The full.json variant below takes
     * no mark and can leave out comments.
     */
    @GET("/changes")
    RemoteUserChanges getIncrementalChanges(@Query(PARAM_AUTH_TOKEN) String auth_token, @Query(PARAM_SYNC_MARK) int usn) throws APIException;

    @GET("/changes/full.json")
    RemoteUserChanges getAllChanges(@Query(PARAM_AUTH_TOKEN) String auth_token, @Query(PARAM_EXCLUEDE_COMMENTS) boolean exclude_comments) throws APIException;


    @GET("/actions/comments_for")
    Map<String, String> getCommentsFor(@Query(PARAM_AUTH_TOKEN) String auth_token, @Query(PARAM_ACTIONS_IDS) List<String> actions_ids) throws APIException;

    /**
     * The model path segment names the collection and the payload is serialized as the JSON body.
     * Update and delete also carry the element's remote id in the path.
     */
    @PUT("/{model}/{id}")
    RemoteModel update(@Path("model") String model, @Path("id") String id, @Query(PARAM_AUTH_TOKEN) String auth_token, @Body RemoteModel payload) throws APIException;

    @POST("/{model}")
    RemoteModel insert(@Path("model") String model, @Query(PARAM_AUTH_TOKEN) String auth_token, @Body RemoteModel payload) throws APIException;

    @DELETE("/{model}/{id}")
    RemoteModel delete(@Path("model") String model, @Path("id") String id, @Query(PARAM_AUTH_TOKEN) String auth_token) throws APIException;

    @GET("/changes/check_external")
    Void checkExternals(@Query(PARAM_AUTH_TOKEN) String auth_token) throws APIException;

    @GET("/changes/external_systems_synchronized")
    Void externalSystemSynchronized(@Query(PARAM_AUTH_TOKEN) String auth_token) throws APIException;

    /**
     * The token goes in the query string, while the error details are sent as form fields in the
     * body.
     */
    @FormUrlEncoded
    @POST("/client_errors")
    Void logErrorsInServer( @Query(PARAM_AUTH_TOKEN) String auth_token, @Field("client") String client, @Field("error_code") int error_code, @Field("description") String description, @Field("user_id") int user_id) throws APIException;

    /**
     * Gson fills the private field from the authenticate response by reflection, so the field name
     * must match the JSON key.
     */
    public static class Credentials {
        private String single_access_token;

        public String getSingle_access_token() {
            return single_access_token;
        }
    }
}
