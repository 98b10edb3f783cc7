/*
 * Main menu screen: each button opens another activity, and five badges show which kinds of
 * protected area contain the last location passed to updateBadges. Most buttons first check a Play
 * Services flag set from outside, then check login; if the user is not logged in, LoginActivity is
 * opened for a result under the button's request code, and onActivityResult starts that same
 * target on RESULT_OK. lastKnownLocation and the badge view tags are shared state: updateBadges
 * writes them, and badge taps and the Where-am-I and Atlas intents read them. On each resume the
 * fragment starts an observation sync, now or once the database has loaded, if the network is up.
 */
package com.obnefen.naturbasen.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.obnefen.naturbasen.R;
import com.obnefen.naturbasen.base.Constants;
import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.base.NaturBaseFragment;
import com.obnefen.naturbasen.helper.AreaHelper;
import com.obnefen.naturbasen.helper.NetworkHelper;
import com.obnefen.naturbasen.helper.UserHelper;
import com.obnefen.naturbasen.model.kml.Area;
import com.obnefen.naturbasen.model.kml.AreaType;
import com.obnefen.naturbasen.network.ObservationSyncer;

import java.util.List;

public class MainMenuFragment extends NaturBaseFragment implements NaturApplication.DatabaseLoadedListener {
    public final static String TAG = MainMenuFragment.class.getName();
    /**
     * Both tag keys are string resource ids because View.setTag(int, Object) only accepts
     * application resource ids as keys; the strings' text is never used here.
     */
    private static final int AREA_TYPE_TAG = R.string.main_menu_area_type;
    private static final int IN_AREA_TAG = R.string.main_menu_in_location;

    /**
     * Null until updateBadges runs. In that case the Where-am-I and Atlas intents carry a null
     * extra.
     */
    private Location lastKnownLocation;

    private View logoffButton;

    /**
     * Defaults to false, so every gated button only shows the Play Services toast until
     * setGooglePlayServicesAvailable(true) is called.
     */
    private boolean isGooglePlayServicesAvailable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);

        rootView.findViewById(R.id.fragment_main_menu_observations).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && short-circuits: without Play Services no login is offered; when login is
                // needed, promptForLoginIfNecessary has already opened LoginActivity and
                // onActivityResult finishes the navigation.
                if (checkGooglePlayServicesAvailable() && promptForLoginIfNecessary(Constants.REQUEST_CODE_OBSERVATION)) {
                    startActivityWithRequestCode(Constants.REQUEST_CODE_OBSERVATION);
                }
            }
        });

        rootView.findViewById(R.id.fragment_main_menu_my_observations).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkGooglePlayServicesAvailable() && promptForLoginIfNecessary(Constants.REQUEST_CODE_MY_OBSERVATION)) {
                    startActivityWithRequestCode(Constants.REQUEST_CODE_MY_OBSERVATION);
                }
            }
        });

        // Opens the details of the matching area when the badge is active at the current location
        OnClickListener badgeClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Badge taps need Play Services but not a login.
                if (checkGooglePlayServicesAvailable()) {
                    Object tag = v.getTag(AREA_TYPE_TAG);
                    if (tag instanceof AreaType) {
                        final AreaType type = (AreaType) tag;

                        tag = v.getTag(IN_AREA_TAG);
                        // Every badge starts with FALSE, and only updateBadges sets TRUE, after it
                        // has stored a non-null lastKnownLocation. So lastKnownLocation is set
                        // whenever this branch runs, and taps on inactive badges do nothing.
                        if ((tag instanceof Boolean) && ((Boolean) tag)) {
                            // The badge only knows the area type, so a second lookup fetches the
                            // actual areas at the same point to find an id to open.
                            AreaHelper.getInstance().requestAreasAtLocation(
                                    new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()),
                                    new AreaHelper.AreasCallback() {
                                        @Override
                                        public void handleAreas(List<Area> areas) {
                                            // The user may have left the screen before the lookup returned.
                                            if (!isAdded()) return;
                                            // Opens the first returned area whose type matches the
                                            // tapped badge; if none match, the tap has no visible
                                            // effect.
                                            for (Area area : areas) {
                                                if (area.getAreaType().equals(type)) {
                                                    Intent intent = new Intent(getActivity(), WhereAmINatureAreaDetailsActivity.class);
                                                    intent.putExtra(WhereAmINatureAreaDetailsActivity.AREA, area.getId());
                                                    // lastKnownLocation is read when the callback runs,
                                                    // so a newer location stored by a later updateBadges
                                                    // call is sent instead of the one used for the
                                                    // lookup.
                                                    intent.putExtra(WhereAmINatureAreaDetailsActivity.LATITUDE, lastKnownLocation.getLatitude());
                                                    intent.putExtra(WhereAmINatureAreaDetailsActivity.LONGITUDE, lastKnownLocation.getLongitude());
                                                    startActivity(intent);
                                                    break;
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        };

        rootView.findViewById(R.id.fragment_main_menu_where_am_i).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Where-am-I is the one main feature that skips the login check.
                if (checkGooglePlayServicesAvailable()) {
                    startActivityWithRequestCode(Constants.REQUEST_CODE_WHERE_AM_I);
                }
            }
        });

        rootView.findViewById(R.id.fragment_main_menu_what_is_that).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkGooglePlayServicesAvailable() && promptForLoginIfNecessary(Constants.REQUEST_CODE_WHAT_IS_THAT)) {
                    startActivityWithRequestCode(Constants.REQUEST_CODE_WHAT_IS_THAT);
                }
            }
        });

        rootView.findViewById(R.id.fragment_main_menu_atlas)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkGooglePlayServicesAvailable() && promptForLoginIfNecessary(Constants.REQUEST_CODE_ATLAS)) {
                            startActivityWithRequestCode(Constants.REQUEST_CODE_ATLAS);
                        }
                    }
                });

        rootView.findViewById(R.id.fragment_main_menu_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkGooglePlayServicesAvailable() && promptForLoginIfNecessary(Constants.REQUEST_CODE_SEARCH)) {
                    startActivityWithRequestCode(Constants.REQUEST_CODE_SEARCH);
                }
            }
        });

        rootView.findViewById(R.id.fragment_main_menu_create_new_observation).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkGooglePlayServicesAvailable() && promptForLoginIfNecessary(Constants.REQUEST_CODE_CREATE)) {
                    startActivityWithRequestCode(Constants.REQUEST_CODE_CREATE);
                }
            }
        });

        // The About screen opens from this button and from the information text, with no Play
        // Services or login check.
        rootView.findViewById(R.id.fragment_main_menu_about_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
        rootView.findViewById(R.id.information_text).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });

        // All five badges share one listener and are told apart only by their AREA_TYPE_TAG; a tap
        // reads these tags at click time.
        View badge = rootView.findViewById(R.id.fragment_main_menu_badge_national);
        badge.setOnClickListener(badgeClickListener);
        badge.setTag(AREA_TYPE_TAG, AreaType.NATIONALPARK);
        badge.setTag(IN_AREA_TAG, Boolean.FALSE);

        badge = rootView.findViewById(R.id.fragment_main_menu_badge_effugle);
        badge.setOnClickListener(badgeClickListener);
        badge.setTag(AREA_TYPE_TAG, AreaType.EF_FUGLE);
        badge.setTag(IN_AREA_TAG, Boolean.FALSE);

        badge = rootView.findViewById(R.id.fragment_main_menu_badge_efhabitat);
        badge.setOnClickListener(badgeClickListener);
        badge.setTag(AREA_TYPE_TAG, AreaType.EF_HABITAT);
        badge.setTag(IN_AREA_TAG, Boolean.FALSE);

        badge = rootView.findViewById(R.id.fragment_main_menu_badge_fredet);
        badge.setOnClickListener(badgeClickListener);
        badge.setTag(AREA_TYPE_TAG, AreaType.FREDET);
        badge.setTag(IN_AREA_TAG, Boolean.FALSE);

        badge = rootView.findViewById(R.id.fragment_main_menu_badge_reservat);
        badge.setOnClickListener(badgeClickListener);
        badge.setTag(AREA_TYPE_TAG, AreaType.RESERVAT);
        badge.setTag(IN_AREA_TAG, Boolean.FALSE);


        logoffButton = rootView.findViewById(R.id.fragment_main_menu_logoff_button);
        logoffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button right away keeps it in step with the new state; onResume
                // applies the same rule when the screen comes back.
                UserHelper.getInstance().logoff();
                logoffButton.setVisibility(View.GONE);
            }
        });
        // This only shows the button. Hiding it when the user is logged out relies on the layout's
        // initial state and on onResume.
        if (UserHelper.getInstance().isLoggedIn()) {
            logoffButton.setVisibility(View.VISIBLE);
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Either waits for the database-loaded callback or calls databaseIsLoaded directly, so a
        // sync is attempted once per resume either way.
        if (NaturApplication.getInstance().isDatabaseNotLoaded()) {
            NaturApplication.getInstance().registerDatabaseIsLoadedListener(this);
        } else databaseIsLoaded();

        // Login or logoff can happen in other activities, such as LoginActivity started from here,
        // so visibility is re-read on every resume.
        if (logoffButton != null) {
            if (UserHelper.getInstance().isLoggedIn()) {
                logoffButton.setVisibility(View.VISIBLE);
            } else {
                logoffButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed login leaves the user on the menu. On RESULT_OK the request code
        // is replayed without re-checking login, so the same target opens that was tapped before
        // login.
        if (resultCode == Activity.RESULT_OK) {
            startActivityWithRequestCode(requestCode);
        }
    }

    /**
     * Maps a request code to its target activity; codes not listed, such as results from other
     * requests, fall to default and start nothing.
     */
    private void startActivityWithRequestCode(int requestCode) {
        Intent intent;
        switch (requestCode) {
            case Constants.REQUEST_CODE_OBSERVATION:
                intent = new Intent(getActivity(), SpeciesNearByListActivity.class);
                startActivity(intent);
                break;

            case Constants.REQUEST_CODE_MY_OBSERVATION:
                startActivity(new Intent(getActivity(), ObservationOuterListActivity.class));
                break;

            case Constants.REQUEST_CODE_WHERE_AM_I:
                intent = new Intent(getActivity(), WhereAmIActivity.class);
                // Where-am-I and Atlas receive the stored Location under the key
                // "lastKnownLocation", which is null if updateBadges has not run yet.
                intent.putExtra("lastKnownLocation", lastKnownLocation);
                startActivity(intent);
                break;

            case Constants.REQUEST_CODE_WHAT_IS_THAT:
                intent = new Intent(getActivity(), WhatIsThatActivity.class);
                startActivity(intent);
                break;
            case Constants.REQUEST_CODE_ATLAS:
                intent = new Intent(getActivity(), AtlasActivity.class);
                intent.putExtra("lastKnownLocation", lastKnownLocation);
                startActivity(intent);
                break;
            case Constants.REQUEST_CODE_SEARCH:
                intent = new Intent(getActivity(), ObservationCreateNewSearchSpeciesActivity.class);
                // Opens the species search screen with INTENT_DIRECT_SEARCH set to true; the
                // create button opens ObservationCreateNewLocationActivity instead.
                intent.putExtra("INTENT_DIRECT_SEARCH", true);
                startActivity(intent);
                break;
            case Constants.REQUEST_CODE_CREATE:
                startActivity(new Intent(getActivity(), ObservationCreateNewLocationActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * The location must be non-null, since it is read right away. It is stored before the
     * asynchronous lookup, so taps and intents use it even before the badges refresh.
     */
    public void updateBadges(Location lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
        LatLng latLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        AreaHelper.getInstance().requestAreaTypesAtLocation(latLng, new AreaHelper.AreaTypeCallback() {
            @Override
            public void handleAreaTypes(List<AreaType> areaTypes) {
                // Badges are looked up inside the callback, not captured earlier, because the view
                // may be gone by the time the lookup returns; getBadge then yields null and that
                // badge is skipped.
                ImageView badgeNational = getBadge(AreaType.NATIONALPARK);
                ImageView badgeEffugle = getBadge(AreaType.EF_FUGLE);
                ImageView badgeEfhabitat = getBadge(AreaType.EF_HABITAT);
                ImageView badgeFredet = getBadge(AreaType.FREDET);
                ImageView badgeReservat = getBadge(AreaType.RESERVAT);

                // Each badge uses the same rule: its active image and tag TRUE if its type is in
                // the list, otherwise its inactive image and tag FALSE. Example: areaTypes =
                // [FREDET] lights only the fredet badge; the other four become inactive and ignore
                // taps.
                if (badgeNational != null) {
                    if (areaTypes.contains(AreaType.NATIONALPARK)) {
                        badgeNational.setImageResource(R.drawable.badge_nationalpark);
                        badgeNational.setTag(IN_AREA_TAG, Boolean.TRUE);
                    } else {
                        badgeNational.setImageResource(R.drawable.badge_nationalpark_inactive);
                        badgeNational.setTag(IN_AREA_TAG, Boolean.FALSE);
                    }
                }

                if (badgeEffugle != null) {
                    if (areaTypes.contains(AreaType.EF_FUGLE)) {
                        badgeEffugle.setImageResource(R.drawable.badge_effugle);
                        badgeEffugle.setTag(IN_AREA_TAG, Boolean.TRUE);
                    } else {
                        badgeEffugle.setImageResource(R.drawable.badge_effugle_inactive);
                        badgeEffugle.setTag(IN_AREA_TAG, Boolean.FALSE);
                    }
                }

                if (badgeEfhabitat != null) {
                    if (areaTypes.contains(AreaType.EF_HABITAT)) {
                        badgeEfhabitat.setImageResource(R.drawable.badge_efhabitat);
                        badgeEfhabitat.setTag(IN_AREA_TAG, Boolean.TRUE);
                    } else {
                        badgeEfhabitat.setImageResource(R.drawable.badge_efhabitat_inactive);
                        badgeEfhabitat.setTag(IN_AREA_TAG, Boolean.FALSE);
                    }
                }

                if (badgeFredet != null) {
                    if (areaTypes.contains(AreaType.FREDET)) {
                        badgeFredet.setImageResource(R.drawable.badge_fredet);
                        badgeFredet.setTag(IN_AREA_TAG, Boolean.TRUE);
                    } else {
                        badgeFredet.setImageResource(R.drawable.badge_fredet_inactive);
                        badgeFredet.setTag(IN_AREA_TAG, Boolean.FALSE);
                    }
                }

                if (badgeReservat != null) {
                    if (areaTypes.contains(AreaType.RESERVAT)) {
                        badgeReservat.setImageResource(R.drawable.badge_reservat);
                        badgeReservat.setTag(IN_AREA_TAG, Boolean.TRUE);
                    } else {
                        badgeReservat.setImageResource(R.drawable.badge_reservat_inactive);
                        badgeReservat.setTag(IN_AREA_TAG, Boolean.FALSE);
                    }
                }
            }
        });

    }

    /**
     * Shows the toast as a side effect when the flag is false, so callers only need to test the
     * result.
     */
    private boolean checkGooglePlayServicesAvailable() {
        if (isGooglePlayServicesAvailable()) {
            return true;
        }
        showNeedPlayServicesToast();
        return false;
    }

    /**
     * Returns true only for a logged-in user. Otherwise it opens LoginActivity for a result under
     * the caller's request code and returns false, so the caller must not start its target itself.
     */
    private boolean promptForLoginIfNecessary(int requestCode) {
        if (UserHelper.getInstance().isLoggedIn()) {
            return true;
        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, requestCode);
            return false;
        }
    }

    /**
     * Returns null when the fragment has no view or for an area type with no badge; callers must
     * check for null.
     */
    private ImageView getBadge(AreaType areaType) {
        View rootView = getView();
        if (rootView == null) {
            return null;
        }

        ImageView badge = null;

        switch (areaType) {
            case NATIONALPARK:
                badge = rootView.findViewById(R.id.fragment_main_menu_badge_national);
                break;
            case EF_FUGLE:
                badge = rootView.findViewById(R.id.fragment_main_menu_badge_effugle);
                break;
            case EF_HABITAT:
                badge = rootView.findViewById(R.id.fragment_main_menu_badge_efhabitat);
                break;
            case FREDET:
                badge = rootView.findViewById(R.id.fragment_main_menu_badge_fredet);
                break;
            case RESERVAT:
                badge = rootView.findViewById(R.id.fragment_main_menu_badge_reservat);
                break;
            default:
                break;
        }

        return badge;
    }

    private void showNeedPlayServicesToast() {
        Toast.makeText(getActivity(), R.string.main_menu_google_play_services_is_required, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only reports the flag set through setGooglePlayServicesAvailable; no availability check is
     * made here.
     */
    public boolean isGooglePlayServicesAvailable() {
        return isGooglePlayServicesAvailable;
    }

    public void setGooglePlayServicesAvailable(boolean isGooglePlayServicesAvailable) {
        this.isGooglePlayServicesAvailable = isGooglePlayServicesAvailable;
    }

    @Override
    public void databaseIsLoaded() {
        // The sync is skipped when offline, or by a fragment left behind by a rotation; no retry
        // is scheduled here.
        if (isAdded() && NetworkHelper.isNetworkAvailable(getActivity())) {
            // Runs on every resume while online and once the database is loaded, so
            // syncObservations may be called many times in one session.
            ObservationSyncer.getInstance().syncObservations(getActivity());
        }
    }
}
