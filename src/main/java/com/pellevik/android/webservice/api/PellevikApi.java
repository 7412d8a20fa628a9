/*
 * Declares the app's HTTP endpoints for Retrofit, which builds the implementation and returns each
 * call as an RxJava Observable that sends its request when subscribed. Methods with a fixed path
 * resolve it against the Retrofit base URL, while methods taking @Url let the caller supply the
 * whole address, so one interface can reach several servers. Some calls, mostly for events, chat,
 * comments, orders and badges, take the Authorization header value per call, and none of the
 * fixed-path calls takes one here. Responses are parsed by the configured converter into the
 * declared types, some wrapped in ApiResponse.
 */
package com.pellevik.android.webservice.api;

import com.pellevik.android.badge.model.BadgeInfo;
import com.pellevik.android.badge.model.PushSettingInfo;
import com.pellevik.android.channelchat.model.ChannelChat;
import com.pellevik.android.channelchat.model.ChannelDialog;
import com.pellevik.android.maintain.MaintainResponse;
import com.pellevik.android.onair.CreateAuthTokenBody;
import com.pellevik.android.onair.model.EventCreateTokenResponse;
import com.pellevik.android.onair.model.EventTokenResponse;
import com.pellevik.android.onair.model.OnAirChannel;
import com.pellevik.android.onair.model.OnAirEventBanner;
import com.pellevik.android.pchat.model.ChatInfo;
import com.pellevik.android.pchat.model.ChatNewRequest;
import com.pellevik.android.pchat.model.ChatUDID;
import com.pellevik.android.premium.CheckResponse;
import com.pellevik.android.superchat.comment.Comment;
import com.pellevik.android.superchat.comment.Config;
import com.pellevik.android.superchat.comment.RequestCreateComment;
import com.pellevik.android.superchat.product.BalanceResponse;
import com.pellevik.android.superchat.product.BusinessProduct;
import com.pellevik.android.superchat.product.BusinessProductsResponse;
import com.pellevik.android.superchat.product.ChargeProductsCollection;
import com.pellevik.android.superchat.product.OrderResponse;
import com.pellevik.android.superchat.product.ReceiptVerifyResponse;
import com.pellevik.android.superchat.product.RequestFulfillOrder;
import com.pellevik.android.superchat.product.RequestVerifyOrder;
import com.pellevik.android.superchat.product.RequestVerifyReceipt;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.CloudinarySignatureResponse;
import com.pellevik.android.webservice.model.CreateEventLogBody;
import com.pellevik.android.webservice.model.CrewResponse;
import com.pellevik.android.webservice.model.GetTwitterAccessTokenHeaderBody;
import com.pellevik.android.webservice.model.GetTwitterRequestTokenHeaderBody;
import com.pellevik.android.webservice.model.GetTwitterTokenHeaderResponse;
import com.pellevik.android.webservice.model.LinkSocialAccountBody;
import com.pellevik.android.webservice.model.LiveAbortBody;
import com.pellevik.android.webservice.model.LivePushingResponse;
import com.pellevik.android.webservice.model.NotificationIndicatorResponse;
import com.pellevik.android.webservice.model.NotificationListResponse;
import com.pellevik.android.webservice.model.OnAirEvent3Response;
import com.pellevik.android.webservice.model.OnAirEventResponse;
import com.pellevik.android.webservice.model.PublishLiveBody;
import com.pellevik.android.webservice.model.PushTokenBody;
import com.pellevik.android.webservice.model.QueryUserResponse;
import com.pellevik.android.webservice.model.SportsListResponse;
import com.pellevik.android.webservice.model.StartLiveArchiveResponse;
import com.pellevik.android.webservice.model.StreamConfigResponse;
import com.pellevik.android.webservice.model.TagsListResponse;
import com.pellevik.android.webservice.model.UserIdBody;
import com.pellevik.android.webservice.model.UserResponse;
import com.pellevik.android.webservice.model.UsersListResponse;
import com.pellevik.android.webservice.model.VanityBody;
import com.pellevik.android.webservice.model.VanitySlugResponse;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface PellevikApi {

    String HEADER_EVENT_AUTHORIZATION = "Authorization";

    /**
     * Form-encoded, so directory is sent as a form field in the POST body, not in the URL.
     */
    @FormUrlEncoded
    @POST
    Observable<CloudinarySignatureResponse> requestSignature(@Url String url, @Field("directory") String directory);

    /**
     * Returns the raw ApiResponse, so the caller gets the wrapper without a typed payload.
     */
    @PUT
    Observable<ApiResponse> linkSocialMediaAccount(@Url String url, @Body LinkSocialAccountBody info);

    @GET
    Observable<ApiResponse<List<UserResponse>>> getSocialFriends(@Url String url);

    /**
     * The returned JSON is an object keyed by string and mapped to OnAirChannel values, not a
     * list.
     */
    @GET
    Observable<Map<String, OnAirChannel>> getOnAirChannelList(@Url String url);

    @GET
    Observable<List<OnAirEventResponse>> getOnAirEventList(@Url String url);

    @GET
    Observable<ApiResponse<List<UserResponse>>> getTopPellevik(@Url String url);

    /**
     * Fixed relative path resolved against the base URL, so the caller passes only the body.
     */
    @PUT("v1/user/vanity")
    Observable<ApiResponse> createVanityWithSlug(@Body VanityBody info);

    @GET
    Observable<ApiResponse<VanitySlugResponse>> lookupVanitySlug(@Url String url);

    /**
     * All three values go in the query string, and page is a String, so the caller formats the
     * number.
     */
    @GET("v1/user/tags")
    Observable<ApiResponse<QueryUserResponse>> searchUserTags(
            @Query("field") String field,
            @Query("value") String value,
            @Query("page") String page
    );

    /**
     * postId is put into the path and URL-encoded by Retrofit, so a value containing a slash stays
     * in one segment.
     */
    @GET("v1/post/{postId}")
    Observable<ApiResponse<LivePushingResponse>> getSinglePostById(@Path("postId") String postId);

    @GET
    Observable<ApiResponse<UsersListResponse>> searchUsers(
            @Url String url,
            @Query("field") String field,
            @Query("value") String value
    );

    @GET
    Observable<ApiResponse<List<UserResponse>>> getUserTagsForPostById(@Url String url);

    @POST("v1/post")
    Observable<ApiResponse<LivePushingResponse>> pushLiveStreamingPost(@Body PublishLiveBody body);

    @POST
    Observable<ApiResponse> pushToken(@Url String url, @Body PushTokenBody body);

    /**
     * Both ids fill path segments, and the POST is sent with no body.
     */
    @POST("v2/user/{userId}/upload/stream/session/{sessionId}/archive")
    Observable<ApiResponse<StartLiveArchiveResponse>> startSteamingArchive(@Path("userId") String userId, @Path("sessionId") String sessionId);

    @POST("v2/user/{userId}/upload/stream")
    Observable<ApiResponse<StreamConfigResponse>> getLiveStreamingConfigurations(@Path("userId") String userId);

    @GET("v2/feed/video/stream/{sessionId}/token")
    Observable<ApiResponse<StreamConfigResponse>> getLiveSubscriberToken(@Path("sessionId") String sessionId);

    /**
     * Stops the post named by postId under userId, sending LiveAbortBody as the JSON body.
     */
    @POST("v2/user/{userId}/upload/stream/post/{postId}/stop")
    Observable<ApiResponse> finalizeLivePost(@Path("userId") String userId, @Path("postId") String postId, @Body LiveAbortBody info);

    /**
     * Form-encoded POST. The Authorization value is sent exactly as given, so the caller adds any
     * scheme prefix.
     */
    @FormUrlEncoded
    @POST
    Observable<ApiResponse> hideDialog(@Url String url, @Header("Authorization") String authorization, @Field("peer_user_id") String peer_user_id);

    /**
     * throwSleep and throwFireball have the same signature and response type, so which action runs
     * depends only on the url the caller passes.
     */
    @POST
    Observable<OnAirEventResponse> throwSleep(@Url String url, @Header("Authorization") String authorization, @Body UserIdBody info);

    @POST
    Observable<OnAirEventResponse> throwFireball(@Url String url, @Header("Authorization") String authorization, @Body UserIdBody info);

    @GET
    Observable<List<OnAirEvent3Response>> getEventsByChannelid(@Url String url);

    @GET
    Observable<List<OnAirEventBanner>> getEventBanners(@Url String url);

    /**
     * Sends an Authorization header, while createEventToken below sends none.
     */
    @POST
    Observable<EventCreateTokenResponse> createEventFanToken(@Url String url, @Header("Authorization") String authorization, @Body CreateAuthTokenBody body);

    @POST
    Observable<EventTokenResponse> createEventToken(@Url String url, @Body CreateAuthTokenBody body);

    /**
     * The body is typed as Object, so the converter serializes whatever is passed and the caller
     * fixes the request shape.
     */
    @POST
    Observable<OrderResponse> createOrder(@Url String url, @Header("Authorization") String authorization, @Body Object info);

    /**
     * The boolean is written into the query string as true or false.
     */
    @GET
    Observable<CheckResponse> getHasOrderResult(@Url String url, @Header("Authorization") String authorization, @Query("use_external_id") boolean useExName, @Query("product_id") String productId);

    @GET
    Observable<BadgeInfo> getBadges(@Url String url, @Header("Authorization") String authorization);

    @GET
    Observable<BalanceResponse> getMyBalance(@Url String url, @Header("Authorization") String authorization);

    @GET
    Observable<MaintainResponse> maintain(@Url String url, @Header("Authorization") String authorization);

    @POST
    Observable<ChatInfo> createChatInfo(@Url String url, @Header("Authorization") String authorization, @Body ChatNewRequest body);

    /**
     * before, after and limit are boxed so null can be passed. Retrofit omits a query parameter
     * whose value is null, so with before and after null and limit 20 only limit=20 is sent.
     */
    @GET
    Observable<List<ChatInfo>> getChatInfos(@Url String url,
                                            @Header("Authorization") String authorization,
                                            @Query("peer_user_id") String userId,
                                            @Query("before") Long before,
                                            @Query("after") Long after,
                                            @Query("limit") Integer limit);

    @GET
    Observable<List<ChannelChat>> getChannelChats(@Url String url, @Header("Authorization") String authorization);

    /**
     * tagId is an int and is written into the path as its decimal text.
     */
    @GET("v2/tag/{tagId}/suggestions")
    Observable<ApiResponse<TagsListResponse>> getSuggestedTagsById(@Path("tagId") int tagId);

    @GET("v2/options/suggestions/users")
    Observable<ApiResponse<UsersListResponse>> getSuggestedUsers();

    /**
     * All tag ids travel in one tagIDs value, and the caller decides how they are joined.
     */
    @GET("v2/tag/suggestions")
    Observable<ApiResponse<TagsListResponse>> getSuggestedTagsByMultiTagId(@Query("tagIDs") String tag);

    @GET
    Observable<ApiResponse<UsersListResponse>> getSuggestedUsersByTagId(@Url String url);

    /**
     * PUT with no body and no parameters.
     */
    @PUT("v2/user/onboarded")
    Observable<ApiResponse> onboardingComplete();

    /**
     * lastModified is passed through as text, and a null value drops the parameter under
     * Retrofit's null query rule.
     */
    @GET("v2/tag")
    Observable<ApiResponse<TagsListResponse>> getAllTags(@Query("lastModified") String lastModified);

    /**
     * The list is serialized as the JSON body, e.g. [3, 7] for two ids.
     */
    @PUT
    Observable<ApiResponse> declareAllegiance(@Url String url, @Body List<Integer> body);


    @GET
    Observable<List<ChannelDialog>> getChannelChatDialogs(@Url String url, @Header("Authorization") String authorization);

    @GET
    Observable<ChatUDID> getMyUUID(@Url String url, @Header("Authorization") String authorization);

    @GET
    Observable<ChatInfo> getChatInfo(@Url String url, @Header("Authorization") String authorization);

    @GET
    Observable<List<Comment>> getSuperChats(@Url String url, @Header("Authorization") String authorization, @Query("channel_id") String channel_id);

    @GET
    Observable<Comment> getComment(@Url String url, @Header("Authorization") String authorization, @Query("channel_id") String channel_id);


    @POST
    Observable<Comment> createComment(@Url String url, @Header("Authorization") String authorization, @Body RequestCreateComment body);

    /**
     * Uses the same paging parameters and null rule as getChatInfos, keyed by channel_id instead
     * of peer_user_id.
     */
    @GET
    Observable<List<Comment>> getComments(@Url String url,
                                          @Header("Authorization") String authorization,
                                          @Query("channel_id") String channel_id,
                                          @Query("before") Long before,
                                          @Query("after") Long after,
                                          @Query("limit") Integer limit);

    @GET
    Observable<ChargeProductsCollection> getChargeProducts(@Url String url, @Header("Authorization") String authorization);

    /**
     * Returns the same OrderResponse type as createOrder, so both can share response handling.
     */
    @POST
    Observable<OrderResponse> verifyChargeOrder(@Url String url, @Header("Authorization") String authorization, @Body RequestVerifyOrder body);

    @GET
    Observable<PushSettingInfo> getPushSettings(@Url String url, @Header("Authorization") String authorization);

    /**
     * enable_push is sent as a form field with the text true or false.
     */
    @FormUrlEncoded
    @POST
    Observable<PushSettingInfo> updatePushSettings(@Url String url, @Header("Authorization") String authorization, @Field("enable_push") boolean enablePush);

    @GET
    Observable<ApiResponse<CrewResponse>> getCrewsList(@Url String url);

    /**
     * Both Twitter calls post a body to the caller's url and get a GetTwitterTokenHeaderResponse
     * inside ApiResponse. Only the body type differs between the request-token and access-token
     * steps.
     */
    @POST
    Observable<ApiResponse<GetTwitterTokenHeaderResponse>> getTwitterRequestTokenHeader(@Url String url, @Body GetTwitterRequestTokenHeaderBody body);

    @POST
    Observable<ApiResponse<GetTwitterTokenHeaderResponse>> getTwitterAccessTokenHeader(@Url String url, @Body GetTwitterAccessTokenHeaderBody body);

    @GET
    Observable<ApiResponse<NotificationIndicatorResponse>> getNotificationIndicator(@Url String url);

    @GET
    Observable<ApiResponse<NotificationListResponse>> getNotificationsList(@Url String url);

    /**
     * Follow and block use PUT, and unfollow and unblock use DELETE, each on a url the caller
     * builds for the crew.
     */
    @PUT
    Observable<ApiResponse> followCrew(@Url String url);

    /**
     * Follows several crews in one request, sending their ids as a JSON array body.
     */
    @PUT
    Observable<ApiResponse> followCrews(@Url String url, @Body List<String> body);

    @DELETE
    Observable<ApiResponse> unfollowCrew(@Url String url);

    @PUT
    Observable<ApiResponse> blockCrew(@Url String url);

    @DELETE
    Observable<ApiResponse> unblockCrew(@Url String url);

    /**
     * Follows the same lastModified rule as getAllTags, but against a caller-supplied url.
     */
    @GET
    Observable<ApiResponse<SportsListResponse>> refreshTeams(@Url String url, @Query("lastModified") String lastModified);

    /**
     * refreshFollowingIds and refreshBlockingIds both return the ids as a plain list of strings
     * inside ApiResponse.
     */
    @GET
    Observable<ApiResponse<List<String>>> refreshFollowingIds(@Url String url);

    @GET
    Observable<ApiResponse<List<String>>> refreshBlockingIds(@Url String url);

    @POST
    Observable<ReceiptVerifyResponse> verifyReceipt(@Url String url, @Header("Authorization") String authorization, @Body RequestVerifyReceipt body);

    /**
     * Observable<Void> means no body is parsed, so subscribers should rely on completion or error
     * rather than on an emitted value.
     */
    @POST
    Observable<Void> fulfillOrder(@Url String url, @Header("Authorization") String authorization, @Body RequestFulfillOrder request);

    @GET
    Observable<Config> getSuperChatConfig(@Url String url, @Header("Authorization") String authorization);

    /**
     * DELETE on v2/user with no parameters, so nothing in this call names the user.
     */
    @DELETE("v2/user")
    Observable<ApiResponse> deleteAccount();

    /**
     * business_type filters the product list through the query string.
     */
    @GET
    Observable<BusinessProductsResponse> getBusinessProducts(@Url String url, @Header("Authorization") String authorization, @Query("business_type") String businessType);

    @GET
    Observable<BusinessProduct> getBusinessProduct(@Url String url, @Header("Authorization") String authorization, @Path("business_product_id") String id);

    /**
     * Posts a CreateEventLogBody to the caller's url and returns the untyped ApiResponse.
     */
    @POST
    Observable<ApiResponse> logUserComments(@Url String url, @Body CreateEventLogBody body);


    /**
     * Both ids go into path segments of a DELETE on a fixed path, and each is URL-encoded.
     */
    @DELETE("v1/user/{userId}/notifications/{notificationId}")
    Observable<ApiResponse> deleteIndividualNotification(@Path("userId") String userId, @Path("notificationId") String notificationId);

}
