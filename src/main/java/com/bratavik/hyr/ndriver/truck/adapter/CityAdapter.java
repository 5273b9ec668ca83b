package com.bratavik.hyr.ndriver.truck.adapter;

import android.content.Context;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.entity.City;

import java.util.List;

/**
 * Cities of the chosen province for the right list.
 */
public class CityAdapter extends ChoiceAdapter<City> {

	public CityAdapter(Context context, List<City> list) {
		// Cities use the sublist row layout, unlike the province and type lists on the left.
		super(context, list, R.layout.item_sublist);
	}

	@Override
	protected String getText(City item) {
		return item.getName();
	}
}
