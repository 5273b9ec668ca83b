// Stand-in for the Baidu map SDK's BaiduMap: the state of a MapView (centre, zoom, overlays).
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds centre, zoom, overlays and listeners in fields and redraws by asking its MapView for a new
 * layout and draw. Unlike the real SDK, whose renderer draws the markers, each marker here is a
 * child view placed by MapView.
 */
public class BaiduMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	final MapView view;
	// Markers by zIndex; they are the MapView's first children, in the same order.
	final List<Marker> markers = new ArrayList<Marker>();
	OnMapClickListener mapClickListener;
	OnMarkerClickListener markerClickListener;
	OnMapLoadedCallback loadedCallback;
	InfoWindow infoWindow;
	MyLocationData locationData;
	boolean locationEnabled;
	private LatLng center = new LatLng(39.915, 116.404);
	private float zoom = 12;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
	}

	public Overlay addOverlay(OverlayOptions options) {
		return options.addTo(this);
	}

	Marker add(Marker marker) {
		int i = 0;
		while (i < markers.size() && markers.get(i).zIndex <= marker.zIndex) {
			i++;
		}
		markers.add(i, marker);
		view.addView(marker.view, i, wrap());
		return marker;
	}

	public void setMapStatus(MapStatusUpdate update) {
		center = update.target;
		LatLngBounds b = update.bounds;
		if (b != null && view.getWidth() > 0) {
			// zoom that fits the bounds into 80% of the view
			double ppd = 0.8 * Math.min(view.getWidth() / (b.northeast.longitude - b.southwest.longitude),
					view.getHeight() / (b.northeast.latitude - b.southwest.latitude));
			zoom = (float) Math.max(3, Math.min(19, Math.log(ppd * 360 / 256) / Math.log(2)));
		}
		refresh();
	}

	void zoomBy(int levels) {
		zoom = Math.max(3, Math.min(19, zoom + levels));
		refresh();
	}

	public Projection getProjection() {
		return new Projection(center, 256 * Math.pow(2, zoom) / 360, view.getWidth(), view.getHeight());
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		view.addView(window.view, wrap());
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			view.removeView(infoWindow.view);
			infoWindow = null;
		}
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
		refresh();
	}

	public void setMyLocationEnabled(boolean enabled) {
		locationEnabled = enabled;
		refresh();
	}

	private void refresh() {
		view.requestLayout();
		view.invalidate();
	}

	private static ViewGroup.LayoutParams wrap() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
