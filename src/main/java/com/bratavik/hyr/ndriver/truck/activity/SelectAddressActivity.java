/*
 * Two-level city picker backed by the local database. The left list shows provinces ordered by
 * xnum. Tapping a province loads that province's cities into the right list and clears any earlier
 * city. Tapping a city puts it in the result Intent under "city", sets RESULT_OK and finishes. The
 * hidden confirm button has the same return path and shows a toast when no city is chosen.
 */
package com.bratavik.hyr.ndriver.truck.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.database.DbHelper;
import com.bratavik.hyr.ndriver.common.entity.City;
import com.bratavik.hyr.ndriver.common.entity.Province;
import com.bratavik.hyr.ndriver.truck.adapter.CityAdapter;
import com.bratavik.hyr.ndriver.truck.adapter.ProvinceAdapter;

import java.util.List;

/**
 * 选择城市
 */
public class SelectAddressActivity extends BaseActivity{
	private LinearLayout llPre;
	private TextView tvCurr;
	private ImageView ivNext;
	private LinearLayout llConfirm;
	private ListView listView;
	private ListView subListView;
	
	private ProvinceAdapter provinceAdapter;
	private CityAdapter cityAdapter;
	private List<Province> mProvinceList = null;
	private List<City> mCityList = null;
	/**
	 * Current picks; city is reset to null whenever another province is tapped.
	 */
	private Province province;
	private City city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_address);
		getWindow().setBackgroundDrawable(null);
		initView();
		initListView();
	}
	
	private void initView() {
		llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);
		tvCurr = (TextView) findViewById(R.id.tv_title_curr);
		tvCurr.setText("选择城市");
		ivNext = (ImageView) findViewById(R.id.iv_title_next);
		// The confirm button and its layout are hidden (GONE), but the listener below is still
		// attached.
		ivNext.setVisibility(View.GONE);
		ivNext.setImageResource(R.drawable.icon_confirm);
		llConfirm = (LinearLayout) findViewById(R.id.ll_title_next);
		llConfirm.setVisibility(View.GONE);
		llConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(city != null){
					Intent intent = new Intent();
					// This putExtra overload compiles only because City is Serializable or
					// Parcelable; the caller receives it under the "city" key.
					intent.putExtra("city", city);
					setResult(RESULT_OK, intent);
					finish();
				}else{
					showToast("请选择城市");
				}
			}
		});
	}
	
    private void initListView(){
    	// If the query throws, getProvince returns the field's earlier value, which is null on
    	// first load, and the adapter gets that.
    	mProvinceList = getProvince();
    	provinceAdapter = new ProvinceAdapter(this, mProvinceList);
    	listView = (ListView) findViewById(R.id.listView);
    	listView.setAdapter(provinceAdapter);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				provinceAdapter.setSelectedPosition(position);
				provinceAdapter.notifyDataSetInvalidated();
				
				province = mProvinceList.get(position);
				
				// The city is cleared before the new list loads, so a city from the previous
				// province can never be returned.
				city = null;
				mCityList = getCity(province.getId());
				// Each province tap builds a new adapter and listener. The inner listener reads
				// the mCityList and cityAdapter fields, which by then hold the latest province's
				// data.
				cityAdapter = new CityAdapter(getApplicationContext(), mCityList);
				subListView.setAdapter(cityAdapter);
				subListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						cityAdapter.setSelectedPosition(position);
						cityAdapter.notifyDataSetInvalidated();
						
						city = mCityList.get(position);
						// city comes straight from the list, so the else branch runs only when the
						// list itself holds a null entry.
						if(city != null){
							Intent intent = new Intent();
							intent.putExtra("city", city);
							setResult(RESULT_OK, intent);
							finish();
						}else{
							showToast("请选择城市");
						}
					}
				});
			}
		});
    	// This lookup runs after the listener is attached. It still works because the listener
    	// uses subListView only on a later tap.
    	subListView = (ListView) findViewById(R.id.subListView);
    }
	
	private List<Province> getProvince() {
		DbUtils mDbHelper = DbHelper.getDbUtils((short) 0);
		try {
			// Besides returning the list, the method assigns it to the mProvinceList field; xnum
			// fixes the display order.
			mProvinceList = mDbHelper.findAll(Selector.from(Province.class)
					.orderBy("xnum"));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mProvinceList;
	}
	
	/**
	 * Loads the cities whose pid equals the province id, ordered by xnum; on error it returns null,
	 * so no city of another province is shown.
	 */
	private List<City> getCity(String pid) {
		DbUtils mDbHelper = DbHelper.getDbUtils((short) 0);
		try {
			mCityList = mDbHelper.findAll(Selector.from(City.class)
					.where("pid", "=", pid).orderBy("xnum"));
		} catch (DbException e) {
			e.printStackTrace();
			mCityList = null;
		}
		return mCityList;
	}

}
