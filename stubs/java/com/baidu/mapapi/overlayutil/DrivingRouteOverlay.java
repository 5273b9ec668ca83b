// Stand-in for Baidu's overlayutil DrivingRouteOverlay: the start and terminal markers of a route,
// with the icons the subclass gives.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real overlay, which also draws the path and steps, only two end markers are added.
 */
public abstract class DrivingRouteOverlay extends OverlayManager {
	private DrivingRouteLine line;

	public DrivingRouteOverlay(BaiduMap map) {
		super(map);
	}

	public void setData(DrivingRouteLine line) {
		this.line = line;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> options = new ArrayList<OverlayOptions>();
		if (line != null) {
			options.add(new MarkerOptions().position(line.getStarting()).icon(getStartMarker()));
			options.add(new MarkerOptions().position(line.getTerminal()).icon(getTerminalMarker()));
		}
		return options;
	}

	public abstract BitmapDescriptor getStartMarker();

	public abstract BitmapDescriptor getTerminalMarker();
}
