/*
 * Adapts a list of Province entities to ChoiceAdapter rows in the item_mylist layout, with each
 * row showing the province's name as its text.
 */
package com.bratavik.hyr.ndriver.truck.adapter;

import android.content.Context;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.entity.Province;

import java.util.List;

/**
 * Provinces for the left list.
 */
public class ProvinceAdapter extends ChoiceAdapter<Province> {

	public ProvinceAdapter(Context context, List<Province> list) {
		super(context, list, R.layout.item_mylist);
	}

	@Override
	protected String getText(Province item) {
		return item.getName();
	}
}
