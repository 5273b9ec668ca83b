// Stand-in for the Baidu map SDK's Projection: linear around the map centre.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Unlike the real Mercator projection, both axes use 256·2^zoom/360 pixels per degree.
 */
public class Projection {
	private final LatLng center;
	private final double pixelsPerDegree;
	private final int width, height;

	Projection(LatLng center, double pixelsPerDegree, int width, int height) {
		this.center = center;
		this.pixelsPerDegree = pixelsPerDegree;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng ll) {
		return new Point((int) Math.round(width / 2 + (ll.longitude - center.longitude) * pixelsPerDegree),
				(int) Math.round(height / 2 - (ll.latitude - center.latitude) * pixelsPerDegree));
	}

	public LatLng fromScreenLocation(Point p) {
		return new LatLng(center.latitude - (p.y - height / 2) / pixelsPerDegree,
				center.longitude + (p.x - width / 2) / pixelsPerDegree);
	}
}
