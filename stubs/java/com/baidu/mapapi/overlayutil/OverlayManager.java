// Stand-in for Baidu's overlayutil OverlayManager: adds a set of markers to a map and frames them.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	private final BaiduMap map;
	private final List<Marker> markers = new ArrayList<Marker>();

	public OverlayManager(BaiduMap map) {
		this.map = map;
	}

	public abstract List<OverlayOptions> getOverlayOptions();

	public void addToMap() {
		for (OverlayOptions options : getOverlayOptions()) {
			markers.add((Marker) map.addOverlay(options));
		}
	}

	public void zoomToSpan() {
		if (markers.isEmpty()) {
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Marker marker : markers) {
			builder.include(marker.getPosition());
		}
		map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}

	// A click on one of its own markers is taken; it has nothing more to show.
	@Override
	public boolean onMarkerClick(Marker marker) {
		return markers.contains(marker);
	}
}
