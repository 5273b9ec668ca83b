/*
 * Adapts TypeModel entries to ChoiceAdapter rows in the item_mylist layout; each row shows the
 * entry's value, whereas the province and city adapters show a name.
 */
package com.bratavik.hyr.ndriver.truck.adapter;

import android.content.Context;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.common.entity.TypeModel;

import java.util.List;

/**
 * Truck types (TypeModel) for the left list.
 */
public class TypeAdapter extends ChoiceAdapter<TypeModel> {

	public TypeAdapter(Context context, List<TypeModel> list) {
		super(context, list, R.layout.item_mylist);
	}

	@Override
	protected String getText(TypeModel item) {
		return item.getValue();
	}
}
