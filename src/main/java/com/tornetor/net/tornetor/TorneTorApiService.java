/*
 * Maps each TorneTor HTTP endpoint to a Retrofit method: the annotation gives the verb and
 * relative path, @Path and @Query fill the URL, and @Body objects go through the converter set up
 * in TorneTorRestClient. Methods that take a Callback return nothing and run asynchronously,
 * reporting success or failure to that callback; methods with a return type block the calling
 * thread and throw RetrofitError on failure, so they must run off the main thread. When built by
 * TorneTorRestClient, each call passes through TorneTorRequestInterceptor for headers and through
 * TorneTorErrorHandler, which logs the user out on a 401.
 */
package com.tornetor.net.tornetor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornetor.net.pojos.CallObservation;
import com.tornetor.net.pojos.Credentials;
import com.tornetor.net.pojos.ForgotUsernameCell;
import com.tornetor.net.pojos.ForgotUsernameEmail;
import com.tornetor.net.pojos.Password;
import com.tornetor.net.pojos.TorneTorRegistration;
import com.tornetor.net.pojos.SipDevice;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * The TorneTor REST API
 */
public interface TorneTorApiService {

    // Accounts

    @GET("/api/v2/accounts/{accountId}/")
    JsonObject getAccount(@Path("accountId") String accountId);

    /**
     * Blocking, so the caller gets the parsed JsonObject or a RetrofitError; the path takes an
     * enterprise id although it sits under accounts.
     */
    @GET("/api/v2/accounts/{enterpriseId}/subscription/")
    JsonObject getEnterpriseSubscription(@Path("enterpriseId") String enterpriseId);

    /**
     * The three account updates send the caller's JsonObject unchanged as the body and report the
     * reply on the callback.
     */
    @PUT("/api/v2/accounts/{accountId}/")
    void updateAccount(@Path("accountId") String accountId, @Body JsonObject body, Callback<JsonObject> cb);

    @PUT("/api/v2/accounts/{accountId}/plan/")
    void updateAccountPlan(@Path("accountId") String accountId, @Body JsonObject body, Callback<JsonObject> cb);

    @PUT("/api/v2/accounts/{accountId}/card/")
    void updateAccountCard(@Path("accountId") String accountId, @Body JsonObject body, Callback<JsonObject> cb);

    // Auth

    @POST("/api/v1/auth/")
    void login(
            @Body Credentials creds,
            Callback<JsonObject> cb);

    /**
     * This POST and verifyPassword's PUT share one path, so the HTTP verb alone chooses between
     * reset and verify.
     */
    @POST("/api/v1/auth/password/")
    void resetPassword(
            @Body Password password,
            Callback<JsonObject> cb);

    /**
     * forgotUsernameCell and forgotUsernameEmail post to the same path; the body carries either a
     * cell or an email field, which is the only difference between the two calls.
     */
    @POST("/api/v1/auth/username/")
    void forgotUsernameCell(
            @Body ForgotUsernameCell request,
            Callback<JsonObject> cb);

    @POST("/api/v1/auth/username/")
    void forgotUsernameEmail(
            @Body ForgotUsernameEmail request,
            Callback<JsonObject> cb);

    @PUT("/api/v1/auth/password/")
    void verifyPassword(
            @Body Password password,
            Callback<JsonObject> cb);

    // Contacts

    @DELETE("/api/v1/contacts/{contactId}/")
    void deleteContact(
            @Path("contactId") String contactId,
            Callback<JsonObject> cb);

    /**
     * Paged, blocking fetch. Retrofit leaves out query parameters whose value is null, so for
     * example (false, 0, 50, null, null) requests
     * /api/v1/contacts/?deleted=false&offset=0&limit=50 with no date_modified or ordering.
     */
    @GET("/api/v1/contacts/")
    JsonObject getContacts(
            @Query("deleted") boolean deleted,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("date_modified") String modifiedAfter,
            @Query("ordering") String ordering
    );

    @POST("/api/v1/contacts/")
    void createContact(
            @Body JsonObject contact,
            Callback<JsonObject> cb);

    @PUT("/api/v1/contacts/{contactId}/")
    void updateContact(
            @Path("contactId") String contactId,
            @Body JsonObject contact,
            Callback<JsonObject> cb);

    // Contacts (Favorites)
    @GET("/api/v1/contacts/favorites/")
    JsonArray getFavorites(
            @Query("offset") int offset,
            @Query("limit") int limit
    );

    /**
     * The array itself becomes the JSON array body, and the reply is read as a JsonArray.
     */
    @PUT("/api/v1/contacts/favorites/")
    void updateFavorites(
            @Body String[] favoritesList,
            Callback<JsonArray> card
    );

    // Conference lines
    @GET("/api/v1/conferenceLines/")
    JsonObject getConferenceLines(
            @Query("deleted") boolean deleted,
            @Query("offset") int offset,
            @Query("limit") int limit);

    // Forwarding numbers
    @GET("/api/v1/numbers/")
    JsonObject getForwardingNumbers();

    /**
     * Callback overload of the blocking getForwardingNumbers above; both use the same path, and
     * Java picks the overload by whether a Callback is passed.
     */
    @GET("/api/v1/numbers/")
    void getForwardingNumbers(
            Callback<JsonObject> cb);

    @PUT("/api/v1/numbers/{forwardingNumberId}/")
    void updateForwardingNumber(
            @Path("forwardingNumberId") String forwardingNumberId,
            @Body JsonObject forwardingNumber,
            Callback<JsonObject> cb);

    @POST("/api/v1/numbers/")
    void addForwardingNumbers(
            @Body JsonObject numbers,
            Callback<JsonObject> cb);

    // enterprise overview
    @GET("/api/v1/enterprises/{enterpriseId}/")
    JsonObject getEnterprise(@Path("enterpriseId") String enterpriseId);

    @POST("/api/v1/enterpriseInvites/")
    void createEnterpriseInvites(@Body JsonObject invites, Callback<JsonObject> callback);

    // Enterprise Users
    @GET("/api/v1/enterprises/{enterpriseId}/users/")
    JsonObject getEnterpriseUsers(
            @Path("enterpriseId") String enterpriseId,
            @Query("deleted") boolean deleted,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("date_modified") String modifiedAfter);

    @GET("/api/v1/enterprises/{enterpriseId}/users/{userId}/")
    void getEnterpriseUser(
            @Path("enterpriseId") String enterpriseId,
            @Path("userId") String userId,
            Callback<JsonObject> callback);

    @PUT("/api/v1/enterprises/{enterpriseId}/users/{userId}/")
    void updateEnterpriseUser(
            @Path("enterpriseId") String enterpriseId,
            @Path("userId") String userId,
            @Body JsonObject user,
            Callback<JsonObject> callback);

    // Events

    @POST("/api/v1/event/")
    Response fireEvent(
            @Body JsonObject event);

    // Groups

    @DELETE("/api/v1/groups/{groupId}/")
    void deleteGroup(
            @Path("groupId") String groupId,
            Callback<JsonObject> cb);

    /**
     * Same paging parameters as getContacts without ordering; a null modifiedAfter is left out of
     * the query.
     */
    @GET("/api/v1/groups/")
    JsonObject getGroups(
            @Query("deleted") boolean deleted,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("date_modified") String modifiedAfter);

    @POST("/api/v1/groups/")
    void createGroup(
            @Body JsonObject group,
            Callback<JsonObject> cb);

    @PUT("/api/v1/groups/{groupId}/")
    void updateGroup(
            @Path("groupId") String groupId,
            @Body JsonObject group,
            Callback<JsonObject> cb);

    @POST("/api/v1/groups/{groupId}/contacts/")
    void addContactToGroup(
            @Path("groupId") String groupId,
            @Body JsonObject contact,
            Callback<JsonObject> cb);

    /**
     * Uses the same verb and path as addContactToGroup, so nothing in the request line tells a
     * removal from an add; only the JsonObject body differs.
     */
    @POST("/api/v1/groups/{groupId}/contacts/")
    void deleteGroupContact(
            @Path("groupId") String groupId,
            @Body JsonObject contact,
            Callback<JsonObject> cb);

    // Inboxes

    @GET("/api/v1/inbox/")
    JsonObject getInbox(
            @Query("with_deleted") boolean includeDeleted,
            @Query("offset") int offset,
            @Query("limit") int limit,
            @Query("date_modified") String modifiedAfter);

    // Messages

    @DELETE("/api/v1/messages/{messageId}/")
    void deleteMessage(
            @Path("messageId") String messageId,
            Callback<JsonObject> cb);

    @PUT("/api/v1/messages/{messageId}/")
    JSONObject updateMessage(
            @Path("messageId") String messageId,
            @Body JsonObject message);

    @POST("/api/v1/messages/")
    void createMessage(
            @Body JsonObject message,
            Callback<JsonObject> cb);

    // Notification
    @FormUrlEncoded
    @POST("/ajax/notification_registration")
    void registerPushNotifications(@Field("device_id") String deviceId, Callback<retrofit.client.Response> cb);

    /**
     * Sent as a form-encoded device_id field rather than JSON; being blocking, it returns the raw
     * Response and throws RetrofitError on a failed status.
     */
    @FormUrlEncoded
    @POST("/ajax/notification_unregistration")
    retrofit.client.Response unregisterPushNotifications(@Field("device_id") String deviceId);

    // Problem Reports
    @Multipart
    @POST("/api/v1/problemReports/")
    retrofit.client.Response reportBug(
            @Part("log") TypedFile logfile,
            @Part("log1") TypedFile logfile1,
            @Part("log2") TypedFile logfile2,
            @Part("log3") TypedFile logfile3,
            @Part("log4") TypedFile logfile4,
            @Part("log5") TypedFile logfile5,
            @Part("clientType") TypedString client,
            @Part("clientInfo") TypedString info,
            @Part("description") TypedString description);

    // Referrals

    @POST("/api/v1/referrals/")
    void getOrCreateReferral(@Body JsonObject email, Callback<JsonObject> callback);

    // Sip Device

    @POST("/api/v1/sipDevice/")
    public JsonObject createSipDevice(@Body SipDevice body);

    /**
     * Callback overload of the blocking createSipDevice just above, with the same path and
     * SipDevice body.
     */
    @POST("/api/v1/sipDevice/")
    void createSipDevice(@Body SipDevice body, Callback<JsonObject> cb);

    // Plans, profile and settings

    @GET("/api/v2/plans?with_hidden=1")
    JsonArray getPaymentPlans();

    /**
     * getUserProfile and getUserSettings block and return the parsed object, so callers must run
     * them on a background thread.
     */
    @GET("/api/v2/profile/")
    JsonObject getUserProfile();

    @GET("/api/v1/settings/")
    JsonObject getUserSettings();

    @PUT("/api/v1/settings/")
    void updateUserSettings(@Body JsonObject settings, Callback<JsonObject> cb);

    // START Web / Everything Else

    @FormUrlEncoded
    @POST("/api/v1/voice/")
    void call(
            @Field("to_number") String to,
            Callback<JsonObject> cb);

    @GET("/api/v1/app_info/")
    void getAppInfo(Callback<JsonObject> cb);

    @GET("/api/v1/subscription/")
    JsonObject getWebSubscriptions();

    @DELETE("/api/v1/threads/{threadId}/")
    void deleteThread(@Path("threadId") String threadId, Callback<JsonObject> cb);

    /**
     * The boolean becomes deleted=true or deleted=false in the query; unlike the paged reads there
     * is no offset or limit.
     */
    @GET("/api/v1/threads/{threadId}/")
    JsonObject getMessagesForThread(
            @Path("threadId") String threadId,
            @Query("deleted") boolean deleted
    );

    @PUT("/api/v1/subscription/")
    public void updateWebSubscription(@Body JsonObject body, Callback<JsonObject> cb);

    // END   Web / Everything Else

    @Deprecated
    @POST("/ajax/activate/")
    void activate(
            @Body JsonObject creds,
            Callback<JsonObject> cb);

    /**
     * confirm uses PUT on the v1 registration path, while startRegistration below uses POST on v2.
     */
    @PUT("/api/v1/users/registration/")
    void confirm(@Body JsonObject creds, Callback<JsonObject> cb);

    /**
     * The TorneTorRegistration body carries registrationType email when its oauthToken is null and
     * google otherwise, so one call serves both sign-up routes.
     */
    @POST("/api/v2/users/registration/")
    void startRegistration(@Body TorneTorRegistration creds, Callback<JsonObject> cb);

    @Multipart
    @POST("/ajax/user_image/")
    void createAvatar(
            @Part("name") TypedString name,
            @Part("filename") TypedString filename,
            @Part("image") TypedFile file,
            Callback<JsonObject> cb);

    // Call Handling
    @PUT("/api/v1/voice/observation/")
    public void observeCall(@Body CallObservation observation, Callback<JsonObject> cb);

    /**
     * Asynchronous DELETE keyed by call id; a null callId is refused before any request is made.
     */
    @DELETE("/api/v1/voice/{callId}/")
    public void ignoreCall(@Path("callId") String callId, Callback<JsonObject> cb);

    /**
     * API call to migrate billing plans
     *
     * @param payload  - billing migration payload
     * @param callback - Callback handler
     */
    @POST("/ajax/billing_migration/")
    public void migrateToBillingV2(@Body JsonObject payload, Callback<JsonObject> callback);
}
