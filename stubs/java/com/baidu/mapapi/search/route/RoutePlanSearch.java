// Stand-in for the Baidu search SDK's RoutePlanSearch (a server): a driving search geocodes both
// ends with the host's Geocoder and, when both are found, gives one route between them.
package com.baidu.mapapi.search.route;

import android.app.ActivityThread;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * drivingSearch geocodes both ends on a new thread, each waiting up to 15 seconds, then posts the
 * result on the main looper; an end not found gives RESULT_NOT_FOUND. Real routes carry steps;
 * this one only its ends.
 */
public class RoutePlanSearch {
	private OnGetRoutePlanResultListener listener;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
	}

	public void drivingSearch(final DrivingRoutePlanOption option) {
		final Geocoder geocoder = new Geocoder(ActivityThread.currentApplication());
		new Thread() {
			@Override
			public void run() {
				LatLng from = locate(geocoder, option.from);
				LatLng to = locate(geocoder, option.to);
				List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>();
				if (from != null && to != null) {
					lines.add(new DrivingRouteLine(from, to));
				}
				final DrivingRouteResult result = new DrivingRouteResult(lines.isEmpty()
						? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR, lines);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onGetDrivingRouteResult(result);
						}
					}
				});
			}
		}.start();
	}

	private static LatLng locate(Geocoder geocoder, PlanNode node) {
		final List<Address> found = new ArrayList<Address>();
		final CountDownLatch done = new CountDownLatch(1);
		geocoder.getFromLocationName(node.city + node.place, 1, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				found.addAll(addresses);
				done.countDown();
			}

			@Override
			public void onError(String message) {
				done.countDown();
			}
		});
		try {
			done.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return null;
		}
		return found.isEmpty() ? null : new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
	}
}
