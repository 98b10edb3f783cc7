/*
 * Declares the Retrofit GET endpoints for paged downloads of species, locations and the user's own
 * tagged and untagged observations, plus a fetch of one observation by id. Methods with a return
 * type run synchronously on the calling thread; getObservation returns at once and hands its
 * result to the callback.
 */
package com.obnefen.naturbasen.network;

import com.obnefen.naturbasen.model.Observation;
import com.obnefen.naturbasen.model.ObservationLocation;
import com.obnefen.naturbasen.model.Species;
import com.obnefen.naturbasen.model.UntaggedObservation;

import java.util.ArrayList;
import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

public interface NatureDatabaseService {

    /**
     * start and limit page the results; every argument is sent as a query parameter.
     */
    @GET("/arter/")
    ArrayList<Species> getSpecies(@Query("start") int start, @Query("limit") int limit, @Query("sinceBeskrivelsesId") int sinceBeskrivelsesId, @Query("sinceId") int sinceId);

    /**
     * Sends exactly the same request as getSpecies.
     */
    @GET("/arter/")
    ArrayList<Species> updateSpecies(@Query("start") int start, @Query("limit") int limit, @Query("sinceBeskrivelsesId") int sinceBeskrivelsesId, @Query("sinceId") int sinceId);

    @GET("/lokaliteter/")
    ArrayList<ObservationLocation> getLocations(@Query("start") int start, @Query("limit") int limit, @Query("sinceId") int sinceId);

    /**
     * sinceDate is sent as the given string, unformatted.
     */
    @GET("/observationer/")
    List<Observation> getOwnSpeciesObservations(@Query("start") int start, @Query("limit") int limit, @Query("sinceDate") String sinceDate);

    @GET("/untaggedObservations/")
    List<UntaggedObservation> getOwnUntaggedObservations(@Query("start") int start, @Query("limit") int limit, @Query("sinceDate") String sinceDate);

    @GET("/observation/")
    void getObservation(@Query("id") int id, NatureCallback<Observation> callback);
}
