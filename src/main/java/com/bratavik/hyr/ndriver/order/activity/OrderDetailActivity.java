/*
 * Shows the details of one order: it fetches the order by the id passed in the intent, fills the
 * text views, and plots the route between the loading and unloading places on a Baidu map. Network
 * replies arrive in MyHandler, which parses the order and the poster's user info and then calls
 * setView. setView binds the views and click actions, may start a 60-second countdown, and starts
 * a driving route search whose result lands in onGetDrivingRouteResult. A broadcast receiver and a
 * call-state listener follow a phone call; when an outgoing call ends, or a call from the order's
 * phone ends, a dialog asks for an appraisal. The appraisal is sent with requestHttp and counted
 * on the order, and order, contact, isOut, hasShow and good_comment are shared across these
 * callbacks.
 */
package com.bratavik.hyr.ndriver.order.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.utility.UserUtil;
import com.bratavik.hyr.ndriver.main.entity.User;
import com.bratavik.hyr.ndriver.order.entity.Order;
import com.bratavik.hyr.ndriver.truck.activity.CmptActivity;
import com.bratavik.hyr.ndriver.widget.MessageDialog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单详情
 * 
 */
public class OrderDetailActivity extends BaseActivity implements
		BaiduMap.OnMapClickListener, OnGetRoutePlanResultListener {

	/**
	 * Message codes passed in success/failure pairs to requestHttp and matched against msg.what in
	 * MyHandler; SHOW_DIALOG is posted directly by the call-state listener.
	 */
	private static final int APPRAISE_SUCCESS = 1;

	private static final int APPRAISE_FAILED = 2;

	private static final int SHOW_DIALOG = 3;

	private static final int GET_INFO_SUCCESS = 4;

	private static final int GET_INFO_FAILED = 5;

	private static final int GET_DETAIL_SUCCESS = 6;

	private static final int GET_DETAIL_FAILED = 7;

	/**
	 * Request code given with the dial intent when the phone row is tapped.
	 */
	private static final int REQUEST_CODE_CALL = 0;

	private BaiduMap mBaiduMap;
	private ProgressBar pb;
	private MapView mMapView;

	/**
	 * Pin icons for the fallback markers drawn when route search fails; the custom route overlay
	 * builds the same two icons again.
	 */
	private BitmapDescriptor loadBitmap;

	private BitmapDescriptor unloadBitmap;

	private OverlayManager routeOverlay = null;
	private RouteLine route = null;

	private RoutePlanSearch mSearch = null; // 搜索模块，也可去掉地图模块独立使用

	private MessageDialog mDialog;

	private LinearLayout llPre;

	private ImageView ivDeal;

	private Marker marker;

	private Order order;

	/**
	 * Read from the "flag" extra, defaulting to true; when true, setView shows "60" and starts the
	 * one-minute countdown, and onNewIntent turns it off.
	 */
	private boolean isCount = true;

	private CountDownTimer timer;

	private LinearLayout llVerify;

	private LinearLayout llPhone;

	// 拨出电话后随通话状态广播递增，为3时表示通话已结束
	private int isOut = 0;

	/**
	 * Set after the listener posts a dialog for a matching incoming number, so the next idle state
	 * only clears the flag instead of asking again.
	 */
	private boolean hasShow = false;

	/**
	 * Amount added to the order's good-appraisal total when an appraisal succeeds: 1 for
	 * appraise(2), 0 for appraise(1).
	 */
	private int good_comment = 0;

	/**
	 * Last non-empty number reported by the call-state listener, compared with the order's phone
	 * to decide whether to ask for an appraisal.
	 */
	private String contactNumber = null;

	/**
	 * Poster's user info, parsed from the "userInfo" object inside the detail reply; setView and
	 * the click handlers skip their contact parts while it is null.
	 */
	private User contact = null;

	private String goodId = null;

	private PhoneReceiver phoneReceiver = new PhoneReceiver();

	private MyHandler mHandler = new MyHandler();

	TextView tvComplaint, tvAddressLoad, tvAddressUnload, tvLength,
			tvType, tvPosttime, tvCompany, tvOwner, tvPost, tvComment,
			tvContact;

	private TextView tvCurr;

	private TextView tvTip;

	private TextView tvCounter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		getWindow().setBackgroundDrawable(null);
		// The handler is set before initData sends the detail request, and the views are found
		// first, because the reply reaches setView, which fills them.
		setHandler(mHandler);
		initView();
		initData();
		registerReceiver();
	}

	@Override
	protected void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered here, matching the registration in onCreate. A second
		// destroy without a fresh registration would throw. The call-state listener, the
		// countdown and the route search are released too, so none outlives the screen.
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		unregisterReceiver();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(listener,
				PhoneStateListener.LISTEN_NONE);
		if (timer != null) {
			timer.cancel();
		}
		if (mSearch != null) {
			mSearch.destroy();
		}
	}

	private void initData() {
		// The id is sent as "goodsId" in the detail request; the reply's code decides whether the
		// order is shown or a message is toasted.
		goodId = getIntent().getStringExtra("id");
		isCount = getIntent().getBooleanExtra("flag", true);
		getGoodDetail(goodId);
	}

	private void initView() {
		llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);
		tvCurr = (TextView) findViewById(R.id.tv_title_curr);
		tvCurr.setText(R.string.order_detail_title);
		tvComplaint = (TextView) findViewById(R.id.tv_order_complaint);

		tvAddressLoad = (TextView) findViewById(R.id.tv_order_address_begin);
		tvAddressUnload = (TextView) findViewById(R.id.tv_order_address_end);
		tvLength = (TextView) findViewById(R.id.tv_order_length);
		tvType = (TextView) findViewById(R.id.tv_order_type);
		tvPosttime = (TextView) findViewById(R.id.tv_order_posttime);

		ivDeal = (ImageView) findViewById(R.id.iv_detail_deal);

		tvCompany = (TextView) findViewById(R.id.tv_order_company);
		tvOwner = (TextView) findViewById(R.id.tv_order_owner);
		tvPost = (TextView) findViewById(R.id.tv_order_post);
		tvComment = (TextView) findViewById(R.id.tv_order_comment);

		tvTip = (TextView) findViewById(R.id.tv_order_tip);
		tvCounter = (TextView) findViewById(R.id.tv_order_counter);
		tvContact = (TextView) findViewById(R.id.tv_order_contact);

		llVerify = (LinearLayout) findViewById(R.id.ll_order_verify);
		llPhone = (LinearLayout) findViewById(R.id.ll_order_phone);

		pb = (ProgressBar) findViewById(R.id.pb);

		loadBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_load);
		unloadBitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_unload);

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.showScaleControl(false);
		mMapView.showZoomControls(true);

		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				// Centres the map on the user's last stored coordinates, which are kept as strings
				// and parsed into doubles, until a route or markers move the camera.
				LatLng ll = new LatLng(Double.valueOf(UserUtil.getLat(mContext)),
                        Double.valueOf(UserUtil.getLng(mContext)));
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.setMapStatus(u);
			}
		});
	}

	private void setView() {
		// Bound before the order null check, so tapping the verify row works once contact is
		// known. It opens a pager with two images: the organisation's signboard and the business
		// card.
		llVerify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(contact==null||contact.getOrgan()==null){
					return;
				}
				String[] urls = {contact.getOrgan().getSignboard(), contact.getBusiness_card()};
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("images", urls);
				startActivity(intent);
			}
		});
		if (order == null) {
			return;
		}

		// Opens the complaint screen about the order's creator, passing creator id, creator name
		// and the goods id.
		tvComplaint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderDetailActivity.this,
						CmptActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("id", order.getCreateuser());
				intent.putExtra("name", order.getCreateuser_name());
				intent.putExtra("goods_id", order.getId());
				startActivity(intent);
			}
		});
		tvAddressLoad.setText(order.getFromarea() + "");
		tvAddressUnload.setText(order.getToarea() + "");
		tvLength.setText(order.getLength_name() + "米");
		tvType.setText(order.getCarriagetype_name() + "");
		String time = order.getPosttime();
		if (!isEmpty(time)) {
			// Keeps the eleven characters from index 5 up to index 16 of the post time; a
			// 19-character time string loses its first five characters and its last three.
			time = time.substring(5, 16);
		}
		tvPosttime.setText(time);
		tvCompany.setText(order.getOrgname());
		tvOwner.setText(order.getCreateuser_name());
		if(contact!=null){
			tvComment.setText(contact.getAppraise_good_total()+"");
			if(contact.getOrgan()!=null){
				tvPost.setText(contact.getOrgan().getPublished_goods_count()+"");
			}
		}
		
		if (isCount) {
			tvCounter.setText("60");
			initTimer();
		} else {
			tvCounter.setVisibility(View.GONE);
		}

		// Status 50 shows the deal icon and its title and hides the countdown, even if it was just
		// started; the timer keeps running in the background.
		if (order.getStatus() == 50) {
			ivDeal.setVisibility(View.VISIBLE);
			tvCurr.setText(R.string.order_detail_title_deal);
			tvCounter.setVisibility(View.GONE);
		}

		if (contact != null) {
			tvContact.setText("电话联系" + "(" + contact.getRealname() + ")");
		}

		// Opens the dialer, not a direct call. When the user places the call, the outgoing-call
		// broadcast sets isOut to 1, and that starts the appraisal sequence.
		llPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contact == null || isEmpty(contact.getPhone())) {
					showToast("非法手机号");
				} else {
					Intent intent = new Intent(
							Intent.ACTION_DIAL,
							Uri.parse("tel:" + contact.getPhone()));
					startActivityForResult(intent, REQUEST_CODE_CALL);
				}
			}
		});
		// Start and end are named by city and area text, not by coordinates. The coordinates are
		// used only by the fallback markers when the search fails.
		PlanNode stNode = PlanNode.withCityNameAndPlaceName(
				order.getFromcity_name(), order.getFromarea());

		PlanNode enNode = PlanNode.withCityNameAndPlaceName(
				order.getTocity_name(), order.getToarea());

		// 实例化路线规划检索对象
		mSearch = RoutePlanSearch.newInstance();
		// 设置路线规划检索监听者
		mSearch.setOnGetRoutePlanResultListener(this);

		mSearch.drivingSearch((new DrivingRoutePlanOption()).from(stNode).to(
				enNode));
	}

	public class PhoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast re-registers the call-state listener, and every phone-state change
			// moves isOut on one step: 1 after dialling, 2 on the next state change, 3 on the one
			// after. A state change with isOut at 0 or 3 leaves it unchanged.
			if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				isOut = 1;
			}
			if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(TELEPHONY_SERVICE);
				tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
				if (isOut == 1) {
					isOut = 2;
				}else if(isOut==2){
					isOut = 3;
				}
			}
		}

	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	PhoneStateListener listener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// An empty number leaves the last one in place, so a later idle state can still match
			// the order's phone.
			if (!isEmpty(incomingNumber)) {
				contactNumber = incomingNumber;
			}
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: // 空闲
				// An idle state after an outgoing call ends asks for an appraisal only while the
				// order status is below 40. Resetting isOut to 0 stops the same call from asking
				// twice. Without a loaded order there is nothing to appraise.
				if (isOut == 3 && order != null && order.getStatus() < 40) {
					// Called directly from the listener callback, while the incoming-number branch
					// posts SHOW_DIALOG through the handler instead.
					showDialog();
					isOut = 0;
				} else if (hasShow) {
					hasShow = false;
				} else if (order != null && !isEmpty(contactNumber)
						&& contactNumber.equals(order.getPhone())) {
					// The incoming-number path asks for an appraisal only once: it clears
					// contactNumber and sets hasShow, so the following idle state only resets the
					// flag.
					if (order.getStatus() < 40) {
						mHandler.sendEmptyMessage(SHOW_DIALOG);
						isOut = 0;
						contactNumber = null;
						hasShow = true;
					}
				}
				break;
			}
		};
	};

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// The progress bar is hidden on every outcome, before the result is checked.
		pb.setVisibility(View.GONE);
		// On a null or failed result, two markers are placed at the order's stored coordinates and
		// the camera fits a bounds built from both points.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			if (mBaiduMap != null) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				LatLng pt1 = new LatLng(order.getFromlat(), order.getFromlng());
				LatLng pt2 = new LatLng(order.getTolat(), order.getTolng());
				// 包含必要的坐标点
				builder.include(pt1);
				OverlayOptions overlayOptions1 = new MarkerOptions()
						.icon(loadBitmap).position(pt1).zIndex(9);
				mBaiduMap.addOverlay(overlayOptions1);

				builder.include(pt2);
				OverlayOptions overlayOptions2 = new MarkerOptions()
						.icon(unloadBitmap).position(pt2).zIndex(9);
				mBaiduMap.addOverlay(overlayOptions2);
				
				LatLngBounds bounds = builder.build();
				MapStatusUpdate u = MapStatusUpdateFactory
						.newLatLngBounds(bounds);
				mBaiduMap.setMapStatus(u);
			}

		}
		// A null result or an ambiguous address draws no route; only the fallback markers above
		// remain.
		if (result == null || result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			// 起终点或途经点地址有岐义
			return;
		}
		// Only the first of the returned route lines is drawn. The overlay also receives marker
		// clicks, and zoomToSpan fits the camera to the route.
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			route = result.getRouteLines().get(0);
			DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaiduMap);
			routeOverlay = overlay;
			mBaiduMap.setOnMarkerClickListener(overlay);
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			overlay.zoomToSpan();
		}
	}

	// 定制RouteOverly
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			// Gives the route ends the same load and unload icons as the fallback markers, so both
			// paths show the same pins.
			return BitmapDescriptorFactory.fromResource(R.drawable.icon_load);
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			return BitmapDescriptorFactory
					.fromResource(R.drawable.icon_unload);
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		// A tap on empty map closes any open info window; POI taps are not handled, since
		// onMapPoiClick returns false.
		mBaiduMap.hideInfoWindow();
	}

	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		return false;
	}

	private void initTimer() {
		// Counts 60000 ms in 1000 ms ticks, showing whole seconds left by integer division: 42500
		// ms left shows "42". When it finishes, the counter is hidden.
		timer = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				tvCounter.setText(millisUntilFinished / 1000 + "");
			}

			@Override
			public void onFinish() {
				tvCounter.setVisibility(View.GONE);
			}
		};
		timer.start();
	}

	private void appraise(int type) {
		// Type 2 is the first dialog button and type 1 the second. Only type 2 sets good_comment
		// to 1, so only it raises the shown total after success.
		if(type == 2){
			good_comment = 1;
		}else{
			good_comment = 0;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("follow_uid", order.getCreateuser());
		params.put("goods_id", order.getId());
		params.put("type", type + "");
		requestHttp(Urls.METHOD_USER_APPRAISE, params, false, null,
				APPRAISE_SUCCESS, APPRAISE_FAILED);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Re-reads the order from local storage by the new id with findById instead of the
		// network. It turns the countdown off and shows the deal icon but does not call setView
		// again.
		String id = intent.getStringExtra("id");
		isCount = false;
		order = findById(Order.class, id);
		if (order == null) {
			showToast("无法获取订单信息");
		} else {
			tvCounter.setVisibility(View.GONE);
			ivDeal.setVisibility(View.VISIBLE);
		}
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// The helper takes no arguments, so this two-argument call goes to
		// Context.registerReceiver rather than calling itself.
		this.registerReceiver(phoneReceiver, intentFilter);
	}

	private void unregisterReceiver() {
		this.unregisterReceiver(phoneReceiver);
	}

	private void initDialog() {
		// A new dialog is built for each prompt. Its two buttons send the appraisal and dismiss
		// it, and outside taps are ignored, so the user must choose a button.
		mDialog = new MessageDialog(mContext, "[" + order.getCreateuser_name() + "]态度还满意吧? ",
				true, "赞一个", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						appraise(2);
						mDialog.dismiss();
					}
				}, "一般般", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						appraise(1);
						mDialog.dismiss();
					}
				});
		mDialog.setCanceledOnTouchOutside(false);
	}

	private void showDialog() {
		initDialog();
		// The dialog is shown only when it is not already showing and the activity is not
		// finishing, so a dialog is never shown on a closing screen.
		if (mDialog != null && !mDialog.isShowing() && !isFinishing()) {
			mDialog.show();
		}
	}

	private void getUserInfoFromNetwork(String uid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("productId", "ownercargo");
		requestHttp(Urls.METHOD_USER_INFO, params, false, null,
				GET_INFO_SUCCESS, GET_INFO_FAILED);
	}

	private void getGoodDetail(String goodId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("goodsId", goodId);
		requestHttp(Urls.METHOD_SNATCH_DETAIL, params, false, null,
				GET_DETAIL_SUCCESS, GET_DETAIL_FAILED);
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == APPRAISE_SUCCESS) {
				String response = msg.getData().getString("response");
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						// A reply with code 0 adds good_comment to the order's total, shows the
						// new total and stores the order. Any other code toasts the server
						// message.
						order.setAppraise_good_total(order.getAppraise_good_total() + good_comment);
						tvComment.setText(order.getAppraise_good_total() + "");
						showToast("评价成功");
						saveOrUpdate(order);
					} else {
						showToast(jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == APPRAISE_FAILED) {
				String response = msg.getData().getString("response");
				showToast(response);
			} else if (msg.what == SHOW_DIALOG) {
				showDialog();
			} else if (msg.what == GET_INFO_SUCCESS) {
				String response = msg.getData().getString("response");
				try {
					JSONObject responseJson = new JSONObject(response);
					int code = responseJson.getInt("code");
					if (code == 0) {
						String dataJson = responseJson.getString("data");
						contact = new Gson().fromJson(dataJson, User.class);
						if (contact == null) {
							showToast("获取货主信息失败");
						}else{
							setView();
						}
					} else {
						showToast(responseJson.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == GET_INFO_FAILED) {

			} else if (msg.what == GET_DETAIL_SUCCESS) {
				String response = msg.getData().getString("response");
				try {
					JSONObject responseJson = new JSONObject(response);
					int code = responseJson.getInt("code");
					if (code == 0) {
						String dataJson = responseJson.getString("data");
						// The same data object is parsed twice: the whole object becomes the
						// Order, and its "userInfo" field becomes the contact.
						JSONObject dataObject=responseJson.getJSONObject("data");
						order = new Gson().fromJson(dataJson, Order.class);
						contact=new Gson().fromJson(dataObject.getString("userInfo"), User.class);
						// setView runs before the saves, so the screen fills even if storing fails
						// afterwards. setView needs order to be set, or it returns right after
						// binding the verify row.
						setView();
						saveOrUpdate(order);
						saveOrUpdate(contact);
					} else {
						showToast(responseJson.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply hides the progress bar and toasts a generic failure. A
					// request failure hides it too and toasts the response text.
					pb.setVisibility(View.GONE);
					showToast("无法获取订单信息");
				}
			} else if (msg.what == GET_DETAIL_FAILED) {
				pb.setVisibility(View.GONE);
				showToast(msg.getData().getString("response"));
			}
		}
	}

}
