/*
 * Keeps app settings and cached reference lists of species ages, activities, genders and groups in
 * one private SharedPreferences file, reached through a single lazily created instance. Each list
 * setter records the current time under its own key, stores the list as Gson JSON and keeps the
 * same list in memory. The matching check method reloads from that JSON only when the in-memory
 * list is null or empty, and every lookup calls it first. The shouldUpdate methods compare the
 * stored times with Constants.UPDATE_DATABASE_DELAY_TIME. Integer filter and map settings go
 * through the typed get/set helpers at the end.
 */
package com.obnefen.naturbasen.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.model.SpeciesActivity;
import com.obnefen.naturbasen.model.SpeciesAge;
import com.obnefen.naturbasen.model.SpeciesGender;
import com.obnefen.naturbasen.model.SpeciesGroup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PreferencesHelper {
	/**
	 * Public key for the selected map type; when it is unset, it reads as
	 * Constants.MAP_TYPE_HYBRID.
	 */
	public static final String MAP_TYPE_PROP = "WhereAmIFragmentMapTypeProp";

	/**
	 * Name of the preferences file that holds every key below; UserHelper uses a separate file.
	 */
	private static final String SIMPLE_PREF = "naturbasen.simple_pref";
	/**
	 * The timestamp keys hold System.currentTimeMillis() values written by the setters and read by
	 * the shouldUpdate methods.
	 */
	private static final String LAST_SPECIES_UPDATE = "LAST_SPECIES_UPDATE";
	private static final String LAST_SPECIES_GROUPS_UPDATES = "LAST_SPECIES_GROUPS_UPDATES";
	private static final String LAST_SPECIES_AGE_UPDATE = "LAST_SPECIES_AGE_UPDATE";
	private static final String LAST_SPECIES_ACTIVITY_UPDATE = "LAST_SPECIES_ACTIVITY_UPDATE";
	private static final String LAST_SPECIES_GENDER_UPDATE = "LAST_SPECIES_GENDER_UPDATE";
	private static final String LAST_OBSERVATION_LOCATION_UPDATE = "LAST_OBSERVATION_LOCATION_UPDATE";
	/**
	 * Keys under which the lists are saved as JSON; the stored strings differ from some constant
	 * names, and changing a string would leave data saved earlier unread.
	 */
	private static final String SPECIES_AGE = "SPECIES_AGE";
	private static final String SPECIES_GENDER = "SPECIES_GENDERS";
	private static final String SPECIES_ACTIVITY = "SPECIES_ACTIVITY";
	private static final String SPECIES_GROUPS = "SPECIES_TYPES";
	/**
	 * Keys for integer filter selections; each getter supplies its own Constants default when its
	 * key is absent.
	 */
	private static final String SPECIES_SEARCH_RADIUS = "SPECIES_SEARCH_RADIUS";
	private static final String SPECIES_SEARCH_TIME = "SPECIES_SEARCH_TIME";
	private static final String SPECIES_SEARCH_SPECIES = "SPECIES_SEARCH_SPECIES";

	private SharedPreferences sharedpreferences;
	private static PreferencesHelper instance;
	/**
	 * In-memory copies of the stored lists, null until a setter or a check method fills them.
	 */
	private ArrayList<SpeciesAge> speciesAges;
	private ArrayList<SpeciesActivity> speciesActivities;
	private ArrayList<SpeciesGender> speciesSexes;
	private ArrayList<SpeciesGroup> speciesGroups;


	/**
	 * Creates the instance on the first call; the constructor needs NaturApplication.getInstance()
	 * to already return the application.
	 */
	public static PreferencesHelper getInstance() {
		if (instance == null) {
			instance = new PreferencesHelper();
		}
		return instance;
	}

	private PreferencesHelper(){
		sharedpreferences = NaturApplication.getInstance().getSharedPreferences(
				SIMPLE_PREF, Context.MODE_PRIVATE);
	}

	/**
	 * Only records the time; unlike the list setters, it stores no species data.
	 */
	public void setSpeciesUpdatedTime(){
		setLong(LAST_SPECIES_UPDATE, System.currentTimeMillis());
	}

	public void setObservationLocationsUpdatedTime(){
		setLong(LAST_OBSERVATION_LOCATION_UPDATE, System.currentTimeMillis());
	}

	// Data is refreshed when older than one week (604800000 ms)
	public boolean shouldUpdateSpecies(){
		// A key never written reads as 0, so on first run the difference is the whole epoch time
		// and an update is due.
		long currentTime = System.currentTimeMillis();
		long lastUpdateTime = getLong(LAST_SPECIES_UPDATE);
		return currentTime - lastUpdateTime > Constants.UPDATE_DATABASE_DELAY_TIME;
	}

	/**
	 * Same rule as shouldUpdateSpecies, measured against the time written by setSpeciesAge.
	 */
	public boolean shouldUpdateSpeciesAge(){
		long currentTime = System.currentTimeMillis();
		long lastUpdateTime = getLong(LAST_SPECIES_AGE_UPDATE);
		return currentTime - lastUpdateTime > Constants.UPDATE_DATABASE_DELAY_TIME;
	}

	public boolean shouldUpdateSpeciesActivity(){
		long currentTime = System.currentTimeMillis();
		long lastUpdateTime = getLong(LAST_SPECIES_ACTIVITY_UPDATE);
		return currentTime - lastUpdateTime > Constants.UPDATE_DATABASE_DELAY_TIME;
	}

	public boolean shouldUpdateSpeciesGender(){
		long currentTime = System.currentTimeMillis();
		long lastUpdateTime = getLong(LAST_SPECIES_GENDER_UPDATE);
		return currentTime - lastUpdateTime > Constants.UPDATE_DATABASE_DELAY_TIME;
	}

	public boolean shouldUpdateObservationLocations(){
		long currentTime = System.currentTimeMillis();
		long lastUpdateTime = getLong(LAST_OBSERVATION_LOCATION_UPDATE);
		return currentTime - lastUpdateTime > Constants.UPDATE_DATABASE_DELAY_TIME;
	}

	public boolean shouldUpdateSpeciesGroups(){
		long currentTime = System.currentTimeMillis();
		long lastUpdateTime = getLong(LAST_SPECIES_GROUPS_UPDATES);
		return currentTime - lastUpdateTime > Constants.UPDATE_DATABASE_DELAY_TIME;
	}
	
	/**
	 * Records the time before storing, so shouldUpdateSpeciesAge returns false for the delay
	 * period even if the list is empty; the passed list object itself becomes the in-memory list.
	 */
	public void setSpeciesAge(ArrayList<SpeciesAge> speciesAges){
		setLong(LAST_SPECIES_AGE_UPDATE, System.currentTimeMillis());
		Gson gson = new Gson();
		String speciesArrayAsString = gson.toJson(speciesAges);
		setString(SPECIES_AGE, speciesArrayAsString);
		this.speciesAges = speciesAges;
	}
	
	/**
	 * Same steps as setSpeciesAge, for the activity list and its own time key.
	 */
	public void setSpeciesActivity(ArrayList<SpeciesActivity> speciesActivities){
		setLong(LAST_SPECIES_ACTIVITY_UPDATE, System.currentTimeMillis());
		Gson gson = new Gson();
		String speciesArrayAsString = gson.toJson(speciesActivities);
		setString(SPECIES_ACTIVITY, speciesArrayAsString);
		this.speciesActivities = speciesActivities;
	}
	
	/**
	 * Same steps as setSpeciesAge, for the gender list and its own time key.
	 */
	public void setSpeciesGender(ArrayList<SpeciesGender> speciesSexes){
		setLong(LAST_SPECIES_GENDER_UPDATE, System.currentTimeMillis());
		Gson gson = new Gson();
		String speciesArrayAsString = gson.toJson(speciesSexes);
		setString(SPECIES_GENDER, speciesArrayAsString);
		this.speciesSexes = speciesSexes;
	}

	/**
	 * Same steps as setSpeciesAge, for the group list and its own time key.
	 */
	public void setSpeciesGroups(ArrayList<SpeciesGroup> speciesGroups){
		setLong(LAST_SPECIES_GROUPS_UPDATES, System.currentTimeMillis());
		Gson gson = new Gson();
		String speciesArrayAsString = gson.toJson(speciesGroups);
		setString(SPECIES_GROUPS, speciesArrayAsString);
		this.speciesGroups = speciesGroups;
	}
	
	/**
	 * Loads the gender list if needed, then searches it in order, returning the first entry whose
	 * code equals the argument, or null when none does.
	 */
	public SpeciesGender getGenderWithCode(String code){
		checkSpeciesGenders();
		for (SpeciesGender gender : speciesSexes) {
			if (gender.getCode().equals(code)) {
				return gender;
			}
		}
		return null;
	}
	
	/**
	 * Collects the entries whose getId() equals id and sorts them by sort order; an id with no
	 * entries yields an empty list.
	 */
	public ArrayList<SpeciesGender> getSpeciesGenders(int id){
		checkSpeciesGenders();
		ArrayList<SpeciesGender> speciesGenderArrayList = new ArrayList<>();
		for (SpeciesGender gender : speciesSexes) {
			if (gender.getId() == id) {
				speciesGenderArrayList.add(gender);
			}
		}
		
		// Sorts in ascending order, so sort orders 3, 1, 2 come back as 1, 2, 3; equal orders
		// compare as 0, and because Collections.sort is stable those entries keep their stored
		// order.
		Collections.sort(speciesGenderArrayList, new Comparator<SpeciesGender>() {
			public int compare(SpeciesGender o1, SpeciesGender o2) {
				if (o2.getSortOrder() == o1.getSortOrder()) {
					return 0;
				}
				return o1.getSortOrder() > o2.getSortOrder() ? 1 : -1;
			}
		});
		
		return speciesGenderArrayList;
	}
	
	/**
	 * Reparses only when the in-memory list is null or empty, so a stored empty list is parsed
	 * again on every lookup.
	 */
	private void checkSpeciesGenders(){
		if (speciesSexes == null || speciesSexes.size() ==0) {
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<SpeciesGender>>(){}.getType();
			speciesSexes = gson.fromJson(getString(SPECIES_GENDER), type);
		}		
		// Covers a missing key or JSON that Gson turns into null, so the lookups can always
		// iterate.
		if (speciesSexes == null) {
			speciesSexes = new ArrayList<>();
		}
	}
	
	/**
	 * Same search as getGenderWithCode, over the age list.
	 */
	public SpeciesAge getAgeWithCode(String code){
		checkSpeciesAge();
		for (SpeciesAge age : speciesAges) {
			if (age.getCode().equals(code)) {
				return age;
			}
		}
		return null;
	}
	
	/**
	 * Filters by id and sorts by sort order in the same way as getSpeciesGenders.
	 */
	public ArrayList<SpeciesAge> getSpeciesAges(int id){
		checkSpeciesAge();
		ArrayList<SpeciesAge> speciesAgeArrayList = new ArrayList<>();
		for (SpeciesAge age : speciesAges) {
			if (age.getId() == id) {
				speciesAgeArrayList.add(age);
			}
		}
		
		Collections.sort(speciesAgeArrayList, new Comparator<SpeciesAge>() {
			public int compare(SpeciesAge o1, SpeciesAge o2) {
				if (o2.getSortOrder() == o1.getSortOrder()) {
					return 0;
				}
				return o1.getSortOrder() > o2.getSortOrder() ? 1 : -1;
			}
		});

		return speciesAgeArrayList;
	}
	
	
	
	/**
	 * Same lazy load as checkSpeciesGenders, for the age list.
	 */
	private void checkSpeciesAge(){
		if (speciesAges == null || speciesAges.size() ==0) {
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<SpeciesAge>>(){}.getType();
			speciesAges = gson.fromJson(getString(SPECIES_AGE), type);
		}		
		if (speciesAges == null) {
			speciesAges = new ArrayList<>();
		}
	}
	
	
	/**
	 * Returns the first activity whose code equals the argument, or null.
	 */
	public SpeciesActivity getActivityWithCode(String code){
		checkSpeciesActivities();
		for (SpeciesActivity activity : speciesActivities) {
			if (activity.getCode().equals(code)) {
				return activity;
			}
		}
		return null;
	}


	/**
	 * Returns the in-memory list itself, so a caller's changes to it are seen by later lookups
	 * until it is reloaded or replaced by setSpeciesGroups.
	 */
	public ArrayList<SpeciesGroup> getSpeciesGroups(){
		checkSpeciesGroups();
		return speciesGroups;
	}

	/**
	 * Searches groups by id; returns null when no group has that id.
	 */
	public SpeciesGroup getSpeciesGroup(int id){
		checkSpeciesGroups();
		for(SpeciesGroup speciesGroup: speciesGroups){
			if(speciesGroup.getId() == id){
				return speciesGroup;
			}
		}
		return null;
	}

	/**
	 * Filters by id and sorts by sort order in the same way as getSpeciesGenders.
	 */
	public ArrayList<SpeciesActivity> getSpeciesActivities(int id){
		checkSpeciesActivities();
		ArrayList<SpeciesActivity> speciesActivityArrayList = new ArrayList<>();
		for (SpeciesActivity activity : speciesActivities) {
			if (activity.getId() == id) {
				speciesActivityArrayList.add(activity);
			}
		}
		
		Collections.sort(speciesActivityArrayList, new Comparator<SpeciesActivity>() {
			public int compare(SpeciesActivity o1, SpeciesActivity o2) {
				if (o2.getSortOrder() == o1.getSortOrder()) {
					return 0;
				}
				return o1.getSortOrder() > o2.getSortOrder() ? 1 : -1;
			}
		});
		
		return speciesActivityArrayList;
	}
	
	/**
	 * Same lazy load as checkSpeciesGenders, for the activity list.
	 */
	private void checkSpeciesActivities(){
		if (speciesActivities == null || speciesActivities.size() ==0) {
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<SpeciesActivity>>(){}.getType();
			speciesActivities = gson.fromJson(getString(SPECIES_ACTIVITY), type);
		}		
		if (speciesActivities == null) {
			speciesActivities = new ArrayList<>();
		}
	}

	/**
	 * Same lazy load as checkSpeciesGenders, for the group list.
	 */
	private void checkSpeciesGroups() {
		if(speciesGroups == null || speciesGroups.size() == 0){
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<SpeciesGroup>>(){}.getType();
			speciesGroups = gson.fromJson(getString(SPECIES_GROUPS), type);
		}
		if(speciesGroups == null){
			speciesGroups = new ArrayList<>();
		}
	}

	/**
	 * Returns the stored value, or Constants.FILTER_RADIUS_DEFAULT_POS when it has never been set.
	 */
	public int getSelectedSpeciesSearchRadius(){
		return getInt(SPECIES_SEARCH_RADIUS, Constants.FILTER_RADIUS_DEFAULT_POS);
	}
	
	public void setSelectedSpeciesSearchRadius(int radius){
		setInt(SPECIES_SEARCH_RADIUS, radius);
	}
	
	/**
	 * Returns the stored value, or Constants.FILTER_DELTA_DAY_DEFAULT_POS when it has never been
	 * set.
	 */
	public int getSelectedSpeciesSearchTime(){
		return getInt(SPECIES_SEARCH_TIME, Constants.FILTER_DELTA_DAY_DEFAULT_POS);
	}
	
	public void setSelectedSpeciesSearchTime(int time){
		setInt(SPECIES_SEARCH_TIME, time);
	}
	
	/**
	 * Returns the stored value, or Constants.FILTER_SPECIES_DEFAULT_POS when it has never been
	 * set.
	 */
	public int getSelectedSpeciesSearchSpecies(){
		return getInt(SPECIES_SEARCH_SPECIES, Constants.FILTER_SPECIES_DEFAULT_POS);
	}
	
	public void setSelectedSpeciesSearchSpecies(int species){
		setInt(SPECIES_SEARCH_SPECIES, species);
	}
	
	public int getMapTypeSelected(){
		return getInt(MAP_TYPE_PROP, Constants.MAP_TYPE_HYBRID);
	}
	
	public void setMapTypeSelected(int map_type){
		setInt(MAP_TYPE_PROP, map_type);
	}

	// ****************** String *******************************
	private void setString(String tag, String value) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(tag, value);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a following getString already sees the value.
		editor.apply();
	}

	private String getString(String tag) {
		// A missing key returns an empty string rather than null.
		return sharedpreferences.getString(tag, "");
	}
	
	// ****************** long *******************************
	private void setLong(String tag, long value) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putLong(tag, value);
		editor.apply();
	}

	private long getLong(String tag) {
		// A missing key returns 0.
		return sharedpreferences.getLong(tag, 0);
	}

	// ****************** int *******************************
	private void setInt(String tag, int value) {
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putInt(tag, value);
		editor.apply();
	}

	private int getInt(String tag, int defaultValue) {
		// The caller supplies the default used when the key is absent.
		return sharedpreferences.getInt(tag, defaultValue);
	}

}
