/*
 * Fills the DictModel and TypeModel tables with lookup lists keyed by a set key, either from the
 * bundled raw dict resource or from the server. Each source maps a JSON object whose keys are set
 * keys to arrays of items with id, setvalue and updatetime; hyr_truck.carriage_city items also
 * carry nodeids and become TypeModel rows, while the rest become DictModel rows typed with their
 * key. The sync methods read an updatetime back from the DictModel table and send it with the
 * request, so rows seeded by initLocalData affect what a later sync asks for. Reads and writes use
 * the database handle DbHelper gives for key 0.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.content.Context;
import android.text.TextUtils;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.table.DbModel;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.database.DbHelper;
import com.bratavik.hyr.ndriver.common.entity.DictModel;
import com.bratavik.hyr.ndriver.common.entity.TypeModel;
import com.bratavik.hyr.ndriver.common.network.RequestHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictSyncHelper {

	/**
	 * Requests all eight set keys at once and saves whatever arrays come back.
	 */
	public static void syncDictList(Context context) {

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String str) {
				try {
					JSONObject response = new JSONObject(str);
					// Unlike the city sync, there is no code check; only the data field is
					// checked.
					String dataStr = response.getString("data");
					if (TextUtils.isEmpty(dataStr) || "[]".equals(dataStr) || "null".equals(dataStr))
						return;

					JSONObject data = response.getJSONObject("data");

					List<DictModel> dict = new ArrayList<DictModel>();

					// Keys absent from data are skipped, so the server can return only the sets
					// that changed.
					if (data.has("hyr_exchange.goodstype")) {
						JSONArray jsonArray = data.getJSONArray("hyr_exchange.goodstype");
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject o = jsonArray.getJSONObject(i);
							// The set key becomes the row's type, which getDictByType and
							// syncDictListByType filter on.
							dict.add(new DictModel(o.getString("id"), "hyr_exchange.goodstype", o
									.getString("setvalue"), o.getString("updatetime")));
						}
					}

					if (data.has("hyr_org.company_type")) {
						JSONArray jsonArray = data.getJSONArray("hyr_org.company_type");
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject o = jsonArray.getJSONObject(i);
							dict.add(new DictModel(o.getString("id"), "hyr_org.company_type", o
									.getString("setvalue"), o.getString("updatetime")));
						}
					}

					if (data.has("hyr_truck.carriagetype")) {
						JSONArray jsonArray = data.getJSONArray("hyr_truck.carriagetype");
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject o = jsonArray.getJSONObject(i);
							dict.add(new DictModel(o.getString("id"), "hyr_truck.carriagetype", o
									.getString("setvalue"), o.getString("updatetime")));
						}
					}

					if (data.has("hyr_truck.length")) {
						JSONArray jsonArray = data.getJSONArray("hyr_truck.length");
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject o = jsonArray.getJSONObject(i);
							dict.add(new DictModel(o.getString("id"), "hyr_truck.length", o
									.getString("setvalue"), o.getString("updatetime")));
						}
					}

					if (data.has("hyr_exchange.subcarriagetype")) {
						JSONArray jsonArray = data.getJSONArray("hyr_exchange.subcarriagetype");
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject o = jsonArray.getJSONObject(i);
							dict.add(new DictModel(o.getString("id"), "hyr_exchange.subcarriagetype", o
									.getString("setvalue"), o.getString("updatetime")));
						}
					}

					// car src city
					List<TypeModel> typeModelList = new ArrayList<TypeModel>();
					if (data.has("hyr_truck.carriage_city")) {
						JSONArray jsonArray = data.getJSONArray("hyr_truck.carriage_city");
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject o = jsonArray.getJSONObject(i);
							// nodeids is required here; an item without it throws and aborts the
							// whole callback.
							typeModelList.add(new TypeModel(o.getString("id"), "hyr_truck.carriage_city", o
									.getString("setvalue"), o.getString("nodeids"), o.getString("updatetime")));
						}
					}

					// car length
					if (data.has("hyr_truck.carriage_length")) {
						JSONArray jsonArray = data.getJSONArray("hyr_truck.carriage_length");
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject o = jsonArray.getJSONObject(i);
							dict.add(new DictModel(o.getString("id"), "hyr_truck.carriage_length", o
									.getString("setvalue"), o.getString("updatetime")));
						}
					}

					// complaint type
					if (data.has("hyr_complaint.complaint_type")) {
						JSONArray jsonArray = data.getJSONArray("hyr_complaint.complaint_type");
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject o = jsonArray.getJSONObject(i);
							dict.add(new DictModel(o.getString("id"), "hyr_complaint.complaint_type", o
									.getString("setvalue"), o.getString("updatetime")));
						}
					}

					// All lists are built before any save, so a bad item in any set means none of
					// them are stored.
					DbUtils dbHelper = DbHelper.getDbUtils((short) 0);
					dbHelper.configAllowTransaction(true);
					dbHelper.saveOrUpdateAll(dict);
					dbHelper.saveOrUpdateAll(typeModelList);

				} catch (Exception e) {
					// JSON and database failures alike are only logged.
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures are logged only, with no retry.
				error.printStackTrace();
			}
		};

		Map<String, String> params = new HashMap<String, String>();
		String updatetime = null;
		try {
			// Reads one updatetime from the DictModel table across every type, ordered on
			// updatetime; TypeModel rows are not consulted.
			DbModel dbModel = DbHelper.getDbUtils((short) 0).findDbModelFirst(
					Selector.from(DictModel.class).select("updatetime").limit(1).orderBy("updatetime", true));
			// On an empty table or a DbException the request goes out without updatetime.
			if (dbModel != null) {
				updatetime = dbModel.getString("updatetime");
				params.put("updatetime", updatetime);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		//加载行业字典数据
		String setkey[] = new String[8];
		setkey[0] = "hyr_exchange.goodstype";
		setkey[1] = "hyr_org.company_type";
		setkey[2] = "hyr_truck.carriagetype";
		setkey[3] = "hyr_truck.length";
		setkey[4] = "hyr_exchange.subcarriagetype";
		setkey[5] = "hyr_truck.carriage_city";
		setkey[6] = "hyr_truck.carriage_length";
		setkey[7] = "hyr_complaint.complaint_type";
		// Gives one comma-separated value,
		// "hyr_exchange.goodstype,hyr_org.company_type,…,hyr_complaint.complaint_type", eight keys
		// in array order.
		String setKeyStr = TextUtils.join(",", setkey);
		params.put("setkey", setKeyStr);
		// Same server method as syncDictListByType; the two differ only in the setkey and
		// updatetime sent.
		RequestHelper.createRequest(context, Urls.getMopHostUrl(), Urls.METHOD_SYNC_DICT_LIST, true,
				params, true, null, listener, errorListener);
	}

	/**
	 * Seeds both tables from the raw dict resource using the same per-key parsing as syncDictList.
	 */
	public static void initLocalData(Context context) {
		try {
			InputStream inputStream = context.getResources().openRawResource(R.raw.dict);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			String dictStr = new String(buffer, "UTF-8");
			// The file's top level is the data object itself, with no response wrapper around it.
			JSONObject data = new JSONObject(dictStr);
			List<DictModel> dict = new ArrayList<DictModel>();
			if (data.has("hyr_exchange.goodstype")) {
				JSONArray jsonArray = data.getJSONArray("hyr_exchange.goodstype");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = jsonArray.getJSONObject(i);
					dict.add(new DictModel(o.getString("id"), "hyr_exchange.goodstype", o.getString("setvalue"),
							o.getString("updatetime")));
				}
			}

			if (data.has("hyr_org.company_type")) {
				JSONArray jsonArray = data.getJSONArray("hyr_org.company_type");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = jsonArray.getJSONObject(i);
					dict.add(new DictModel(o.getString("id"), "hyr_org.company_type", o.getString("setvalue"),
							o.getString("updatetime")));
				}
			}

			if (data.has("hyr_truck.carriagetype")) {
				JSONArray jsonArray = data.getJSONArray("hyr_truck.carriagetype");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = jsonArray.getJSONObject(i);
					dict.add(new DictModel(o.getString("id"), "hyr_truck.carriagetype", o.getString("setvalue"),
							o.getString("updatetime")));
				}
			}

			if (data.has("hyr_truck.length")) {
				JSONArray jsonArray = data.getJSONArray("hyr_truck.length");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = jsonArray.getJSONObject(i);
					dict.add(new DictModel(o.getString("id"), "hyr_truck.length", o.getString("setvalue"),
							o.getString("updatetime")));
				}
			}

			if (data.has("hyr_exchange.subcarriagetype")) {
				JSONArray jsonArray = data.getJSONArray("hyr_exchange.subcarriagetype");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = jsonArray.getJSONObject(i);
					dict.add(new DictModel(o.getString("id"), "hyr_exchange.subcarriagetype", o
							.getString("setvalue"), o.getString("updatetime")));
				}
			}

			// car src city
			List<TypeModel> typeModelList = new ArrayList<TypeModel>();
			if (data.has("hyr_truck.carriage_city")) {
				JSONArray jsonArray = data.getJSONArray("hyr_truck.carriage_city");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = jsonArray.getJSONObject(i);
					typeModelList.add(new TypeModel(o.getString("id"), "hyr_truck.carriage_city", o
							.getString("setvalue"), o.getString("nodeids"), o.getString("updatetime")));
				}
			}

			// car length
			if (data.has("hyr_truck.carriage_length")) {
				JSONArray jsonArray = data.getJSONArray("hyr_truck.carriage_length");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = jsonArray.getJSONObject(i);
					dict.add(new DictModel(o.getString("id"), "hyr_truck.carriage_length", o
							.getString("setvalue"), o.getString("updatetime")));
				}
			}

			// complaint type
			if (data.has("hyr_complaint.complaint_type")) {
				JSONArray jsonArray = data.getJSONArray("hyr_complaint.complaint_type");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject o = jsonArray.getJSONObject(i);
					dict.add(new DictModel(o.getString("id"), "hyr_complaint.complaint_type", o.getString("setvalue"),
							o.getString("updatetime")));
				}
			}

			// The updatetime values stored in these rows are what syncDictList later reads to
			// build its request.
			DbUtils dbHelper = DbHelper.getDbUtils((short) 0);
			dbHelper.configAllowTransaction(true);
			dbHelper.saveOrUpdateAll(dict);
			dbHelper.saveOrUpdateAll(typeModelList);

		} catch (Exception e) {
			// A bad or missing resource is logged and nothing is stored.
			e.printStackTrace();
		}
	}

	/**
	 * Syncs a single set key, using only that type's rows for updatetime and saving the items as
	 * DictModel rows of that type.
	 */
	public static void syncDictListByType(Context context, final String type) {

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String str) {
				try {
					JSONObject response = new JSONObject(str);
					String dataStr = response.getString("data");
					if (TextUtils.isEmpty(dataStr) || "[]".equals(dataStr) || "null".equals(dataStr))
						return;

					JSONObject data = response.getJSONObject("data");

					List<DictModel> dict = new ArrayList<DictModel>();

					// getJSONArray throws JSONException when the response lacks this key, which
					// the catch below logs.
					JSONArray dictType = data.getJSONArray(type);
					int length = dictType.length();
					for (int i = 0; i < length; i++) {
						JSONObject o = dictType.getJSONObject(i);
						dict.add(new DictModel(o.getString("id"), type, o.getString("setvalue"), o
								.getString("updatetime")));
					}

					// Saved without the configAllowTransaction call the other save paths make
					// first.
					DbUtils dbHelper = DbHelper.getDbUtils((short) 0);
					dbHelper.saveOrUpdateAll(dict);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};

		Map<String, String> params = new HashMap<String, String>();
		String updatetime = null;
		try {
			DbModel dbModel = DbHelper.getDbUtils((short) 0).findDbModelFirst(
					Selector.from(DictModel.class).select("updatetime").where("type", "=", type).limit(1)
							.orderBy("updatetime", true));
			if (dbModel != null) {
				updatetime = dbModel.getString("updatetime");
				params.put("updatetime", updatetime);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		// A single key, so the server is asked for just this one set.
		params.put("setkey", type);
		RequestHelper.createRequest(context, Urls.getMopHostUrl(), Urls.METHOD_SYNC_DICT_LIST, true,
				params, true, null, listener, errorListener);
	}

	/**
	 * Returns every DictModel row whose type matches.
	 */
	public static List<DictModel> getDictByType(String type) {
		List<DictModel> dict;
		try {
			dict = DbHelper.getDbUtils((short) 0).findAll(
					Selector.from(DictModel.class).where("type", "=", type));
		} catch (DbException e) {
			// On DbException an empty list from Collections.emptyList is returned, which callers
			// cannot add to.
			dict = Collections.emptyList();
			e.printStackTrace();
		}
		return dict;
	}

	/**
	 * Looks a row up by id alone, across every type; the result stays null when the lookup throws
	 * DbException.
	 */
	public static DictModel getDictById(String id) {
		DictModel dict = null;
		try {
			DbUtils db = DbHelper.getDbUtils((short) 0);
			dict = db.findById(DictModel.class, id);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return dict;
	}
}
