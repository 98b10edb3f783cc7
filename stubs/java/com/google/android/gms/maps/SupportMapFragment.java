// Stand-in for Google Maps' SupportMapFragment (play-services-maps): an androidx Fragment whose view is a
// plain FrameLayout (no tiles). Works from a <fragment android:name=...> tag and as a superclass. Hands one
// GoogleMap (per fragment) to each getMapAsync callback, posted to the main looper once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;
    private View mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new FrameLayout(inflater.getContext());
        deliverLater();
        return mapView;
    }

    @Override
    public void onDestroyView() {
        mapView = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliverLater();
    }

    private void deliverLater() {
        if (mapView == null || pending.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mapView == null || getContext() == null) return; // waits for the next view
            if (map == null) map = new GoogleMap(getContext());
            while (!pending.isEmpty()) pending.remove(0).onMapReady(map);
        });
    }
}
