// Stand-in for the Baidu map SDK's MapView: a plain map surface on which markers, the info
// window and the device position are placed by a linear projection around the centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.baidu.mapapi.model.LatLng;

/**
 * Places markers and the info window in onLayout through BaiduMap's projection, draws the device
 * position as a dot in onDraw, and turns every touch release into a map click. Unlike the real
 * MapView, touches never pan or pinch-zoom the map; zoom changes only through the zoom controls or
 * setMapStatus.
 */
public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);
	private final Paint locationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ZoomControls zoomControls;
	private boolean loaded;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xfff5f3f0);
		locationPaint.setColor(0xff3385ff);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showScaleControl(boolean show) {
		// no scale bar is drawn
	}

	public void showZoomControls(boolean show) {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.zoomBy(1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.zoomBy(-1);
				}
			});
			addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.RIGHT));
		}
		zoomControls.setVisibility(show ? VISIBLE : GONE);
	}

	// Nothing renders in the background, so the lifecycle calls have nothing to do.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Projection projection = map.getProjection();
		for (Marker marker : map.markers) {
			place(marker.view, projection.toScreenLocation(marker.position), 0);
		}
		if (map.infoWindow != null) {
			place(map.infoWindow.view, projection.toScreenLocation(map.infoWindow.position), map.infoWindow.yOffset);
		}
		if (!loaded) {
			loaded = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (map.loadedCallback != null) {
						map.loadedCallback.onMapLoaded();
					}
				}
			});
		}
	}

	// bottom centre of the view at the point
	private static void place(View v, Point p, int yOffset) {
		int w = v.getMeasuredWidth();
		int bottom = p.y + yOffset;
		v.layout(p.x - w / 2, bottom - v.getMeasuredHeight(), p.x - w / 2 + w, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (map.locationEnabled && map.locationData != null) {
			Point p = map.getProjection().toScreenLocation(
					new LatLng(map.locationData.latitude, map.locationData.longitude));
			canvas.drawCircle(p.x, p.y, 12, locationPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && map.mapClickListener != null) {
			map.mapClickListener.onMapClick(map.getProjection().fromScreenLocation(
					new Point((int) event.getX(), (int) event.getY())));
		}
		return true;
	}
}
