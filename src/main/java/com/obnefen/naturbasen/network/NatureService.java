/*
 * Declares the Retrofit endpoints for uploading and deleting observations and their pictures,
 * checking a login, and fetching reference data: species groups, ages, genders, activities, nearby
 * species, image info, red-list codes and atlas items. Methods with a return type run
 * synchronously on the calling thread and return the parsed body. Void methods that take a
 * NatureCallback return at once and report success or failure to that callback.
 */
package com.obnefen.naturbasen.network;

import com.obnefen.naturbasen.model.AtlasItem;
import com.obnefen.naturbasen.model.ImageInfo;
import com.obnefen.naturbasen.model.Observation;
import com.obnefen.naturbasen.model.RedListCodeDTO;
import com.obnefen.naturbasen.model.SpeciesActivity;
import com.obnefen.naturbasen.model.SpeciesAge;
import com.obnefen.naturbasen.model.SpeciesGender;
import com.obnefen.naturbasen.model.SpeciesGroup;
import com.obnefen.naturbasen.model.SpeciesNearbyDTO;
import com.obnefen.naturbasen.model.UntaggedObservation;

import java.util.ArrayList;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public interface NatureService {

    @Headers("Accept: application/json")
    @POST("/observationer/")
    void uploadObservation(@Body Observation observation, NatureCallback<Observation> callback);

    /**
     * The picture is sent as a raw TypedInput body, so it skips JSON conversion; id is the server
     * id of the observation it belongs to.
     */
    @Headers("Accept: application/json")
    @POST("/images/{id}")
    void uploadObservationImage(@Body TypedInput image, @Path("id") Integer id, NatureCallback<Void> callback);

    @Headers("Accept: application/json")
    @POST("/untaggedObservations/")
    void uploadUntaggedObservation(@Body UntaggedObservation observation, NatureCallback<UntaggedObservation> callback);

    @Headers("Accept: application/json")
    @POST("/untaggedImages/{id}")
    void uploadUntaggedObservationImage(@Body TypedInput image, @Path("id") Integer id, NatureCallback<Void> callback);

    /**
     * The Authorization header is passed per call, so a login can be checked with credentials that
     * are not otherwise in use.
     */
    @GET("/logincheck/")
    void checkLogin(@Header("Authorization") String auth, NatureCallback<String> callback);

    @GET("/getSpeciesGroups")
    ArrayList<SpeciesGroup> getSpeciesGroups();

    /**
     * radius, daysDelta and type are strings and are sent exactly as given.
     */
    @GET("/arterNear")
    void getSpeciesNearBy(@Query("lat") double lat, @Query("lng") double lng, @Query("radius") String radius, @Query("daysDelta") String daysDelta, @Query("type") String type, NatureCallback<ArrayList<SpeciesNearbyDTO>> callback);

    @GET("/aldre/")
    ArrayList<SpeciesAge> getSpeciesAge();

    @GET("/koen/")
    ArrayList<SpeciesGender> getSpeciesGender();

    @GET("/aktiviteter/")
    ArrayList<SpeciesActivity> getSpeciesActivity();

    @GET("/arter/{id}/imageInfo")
    void getImageInfo(@Path("id") Integer id, NatureCallback<ImageInfo> callback);

    @GET("/arter/{id}/imagesInfo")
    void getImagesInfo(@Path("id") Integer id, NatureCallback<ArrayList<ImageInfo>> callback);

    @GET("/arter/{id}/redListCode")
    void getRedListCode(@Path("id") Integer id, NatureCallback<RedListCodeDTO> callback);

    @GET("/atlas/")
    ArrayList<AtlasItem> getAtlasItems();

    @DELETE("/observationer/{id}")
    void deleteObservation(@Path("id") Integer id, NatureCallback<Void> callback);

    /**
     * Unlike deleteObservation, this takes a String id and uses a lower-case path.
     */
    @DELETE("/untaggedobservations/{id}")
    void deleteUntaggedObservation(@Path("id") String id, NatureCallback<Void> callback);
}
