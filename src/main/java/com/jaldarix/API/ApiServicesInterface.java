/*
 * The backend's REST calls. The first argument of each is the user's access token, sent as the
 * Authorization header (left out while no user is signed in).
 */
package com.jaldarix.API;

import com.jaldarix.models.v2.Connect;
import com.jaldarix.models.v2.Notification;
import com.jaldarix.models.v2.Sphere;
import com.jaldarix.models.v2.User;
import com.jaldarix.models.v2.UserSphere;

import java.util.ArrayList;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit turns each method into a request on the base URL set in ApiServiceProvider. Methods
 * that take a RestCallback return at once and deliver the answer to it; a method with a return
 * type blocks the calling thread until the answer comes.
 */
public interface ApiServicesInterface {

    @GET("/users/me")
    void getCurrentUser(@Header("Authorization") String token, RestCallback<User> callback);

    @GET("/notifications")
    void getNotifications(@Header("Authorization") String token, RestCallback<ArrayList<Notification>> callback);

    /**
     * Gives the same Sphere answer as getSphereWithMembers, but sends no coordinates.
     */
    @GET("/spheres/{id}/members")
    void getSphereAllMembersSearch(@Header("Authorization") String token, @Path("id") Integer sphereId,
                                   RestCallback<Sphere> callback);

    /**
     * sphereId replaces {id} in the path and must not be null; a null latitude or longitude is
     * left out of the query string.
     */
    @GET("/spheres/{id}")
    void getSphereWithMembers(@Header("Authorization") String token, @Path("id") Integer sphereId,
                              @Query("latitude") Double latitude, @Query("longitude") Double longitude,
                              RestCallback<Sphere> callback);

    @FormUrlEncoded
    @POST("/connect")
    void postConnect(@Header("Authorization") String token, @Field("type") String type,
                     @Field("access_token") String accessToken, RestCallback<Connect> callback);

    /**
     * Uses the same path as getCurrentUser, but as a POST that updates the profile; a field passed
     * as null is not sent.
     */
    @FormUrlEncoded
    @POST("/users/me")
    void postProfile(@Header("Authorization") String token, @Field("firstname") String firstname,
                     @Field("lastname") String lastname, @Field("job") String job,
                     @Field("job_society") String jobSociety, @Field("profil_picture") String profilPicture,
                     @Field("resume") String resume, @Field("gender") String gender,
                     RestCallback<User> callback);

    /**
     * Synchronous: it returns the Response or throws RetrofitError, and as network work it must
     * run off Android's main thread.
     */
    @FormUrlEncoded
    @POST("/push/devices")
    Response postPushDeviceAdd(@Header("Authorization") String token, @Field("type") String type,
                               @Field("device_id") String deviceId);

    /**
     * positions goes as a single form field, so a list of positions must be turned into one string
     * first.
     */
    @FormUrlEncoded
    @POST("/register/linkedin")
    void postRegisterLinkedin(@Header("Authorization") String token, @Field("email") String email,
                              @Field("linkedin_id") String linkedinId, @Field("firstname") String firstname,
                              @Field("lastname") String lastname, @Field("profil_picture") String profilPicture,
                              @Field("job") String job, @Field("job_society") String jobSociety,
                              @Field("gender") String gender, @Field("profil_url") String profilUrl,
                              @Field("summary") String summary, @Field("positions") String positions,
                              RestCallback<Connect> callback);

    /**
     * Stores the label the user picked in the sphere; the UserSphere answer is the type
     * Sphere.setUserSphere holds.
     */
    @FormUrlEncoded
    @POST("/spheres/{id}/label")
    void postUserSphereLabel(@Header("Authorization") String token, @Path("id") Integer sphereId,
                             @Field("label_id") Integer labelId, RestCallback<UserSphere> callback);
}
