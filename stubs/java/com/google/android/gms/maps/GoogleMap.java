// Stand-in for Google Maps' GoogleMap (play-services-maps). It draws no tiles; it keeps the map's state
// (camera, map type, padding, markers, polygons, listeners, my-location layer) and, like the real map,
// reports camera-move-started and camera-idle from the main looper after each camera change. The few
// methods marked "Host" let a test or launcher act as the user on the map.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(Context context) {
        this.context = context.getApplicationContext();
    }

    public CameraPosition getCameraPosition() { return camera; }
    public void moveCamera(CameraUpdate update) { move(update.apply(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }
    public void animateCamera(CameraUpdate update) { move(update.apply(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }

    /** The camera is at its new place at once; the listeners hear of it from the main looper. */
    private void move(CameraPosition to, final int reason) {
        camera = to;
        main.post(() -> {
            if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    public UiSettings getUiSettings() { return uiSettings; }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom;
    }

    /** Host: the padding last set (left, top, right, bottom). */
    public int[] getPadding() { return padding.clone(); }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }

    /** Removes all markers and polygons; camera, settings and listeners stay. */
    public void clear() {
        markers.clear();
        polygons.clear();
    }

    /** Host: markers on the map now. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    /** Host: polygons on the map now. */
    public List<Polygon> getPolygons() { return new ArrayList<>(polygons); }

    /** Like the real map, needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    /** The device's newest last known fix (GPS or network) while the my-location layer is on, else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) { myLocationButtonClickListener = l; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { cameraMoveStartedListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListener = l; }

    /** Host: the user taps the map at a point that holds no marker. */
    public void tap(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /** Host: the user pans the map until target is at its centre (nothing happens with scroll gestures off). */
    public void drag(LatLng target) {
        if (uiSettings.isScrollGesturesEnabled()) {
            move(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    /**
     * Host: the user taps the my-location button (shown only with the layer and the button on). Unless the
     * listener consumes it, the camera goes to the device's location, as the real button does.
     */
    public void tapMyLocationButton() {
        if (!myLocationEnabled || !uiSettings.isMyLocationButtonEnabled()) return;
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) return;
        Location l = getMyLocation();
        if (l != null) {
            LatLng at = new LatLng(l.getLatitude(), l.getLongitude());
            move(new CameraPosition(at, camera.zoom, camera.tilt, camera.bearing), OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
    }
}
