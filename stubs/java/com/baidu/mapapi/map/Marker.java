// Stand-in for the Baidu map SDK's Marker: an icon drawn by MapView as a child ImageView.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

/**
 * Unlike the real SDK's renderer-drawn marker, this one is an ImageView that takes its own clicks.
 */
public final class Marker extends Overlay {
	final ImageView view;
	final LatLng position;
	final int zIndex;
	private Bundle extraInfo;

	Marker(final BaiduMap map, LatLng position, BitmapDescriptor icon, int zIndex) {
		this.position = position;
		this.zIndex = zIndex;
		view = new ImageView(map.view.getContext());
		setIcon(icon);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.markerClickListener != null) {
					map.markerClickListener.onMarkerClick(Marker.this);
				}
			}
		});
	}

	public LatLng getPosition() {
		return position;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setIcon(BitmapDescriptor icon) {
		view.setImageResource(icon.resId);
	}
}
