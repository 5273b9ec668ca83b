/*
 * Lets the user pick a truck type, then one of the carriage lengths allowed for that type, and
 * returns both as an activity result. onCreate reads all TypeModel rows from the database and the
 * carriage-length dictionary before the left list is built. The dictionary is also indexed by id
 * in lengthMap. Tapping a type fills the right list with the lengths named by that type's
 * comma-separated node ids. Tapping a length puts typeId, typeValue, lengthId and lengthValue into
 * the result intent and finishes with RESULT_OK.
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

import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.database.DbHelper;
import com.bratavik.hyr.ndriver.common.entity.DictModel;
import com.bratavik.hyr.ndriver.common.entity.TypeModel;
import com.bratavik.hyr.ndriver.common.utility.StringUtil;
import com.bratavik.hyr.ndriver.truck.adapter.SubAdapter;
import com.bratavik.hyr.ndriver.truck.adapter.TypeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectTypeActivity extends BaseActivity {
    private TextView tvCurr;
    private LinearLayout llPre;
    private LinearLayout llConfirm;
    private ImageView ivNext;
    private ListView listView;
    private ListView subListView;
    private TypeAdapter typeAdapter;
    private SubAdapter subAdapter;
    /**
     * Null until initData runs; getType also returns null when the query throws DbException.
     */
    private List<TypeModel> typeList = null;
    private List<DictModel> lengthList = null;
    /**
     * Lengths shown in the right list for the current type, in the same order as subListView
     * positions.
     */
    private List<DictModel> selectLengthList = null;
    /**
     * Maps dictionary id to length entry; getLength fills it and getTypeLength reads it.
     */
    private Map<String, DictModel> lengthMap = new HashMap<String, DictModel>();

    /**
     * The current type; length below is reset to null each time a new type is tapped.
     */
    private TypeModel type = null;
    private DictModel length = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_type);

        getWindow().setBackgroundDrawable(null);
        initView();
        // initData must run before initListView, because the type adapter is built from typeList.
        initData();
        initListView();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.select_type);
        ivNext = (ImageView) findViewById(R.id.iv_title_next);
        ivNext.setVisibility(View.GONE);
        ivNext.setImageResource(R.drawable.icon_confirm);
        llConfirm = (LinearLayout) findViewById(R.id.ll_title_next);
        // The confirm icon and its container start hidden; their click handler sends the same
        // result extras as a length tap, or shows a prompt when no length is chosen.
        llConfirm.setVisibility(View.GONE);
        llConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // length is only set after a type tap, so type is non-null whenever this branch
                // runs.
                if (length != null) {
                    Intent i = new Intent();
                    i.putExtra("typeId", type.getId());
                    i.putExtra("typeValue", type.getValue());
                    i.putExtra("lengthId", length.getId());
                    i.putExtra("lengthValue", length.getValue());
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    showToast("请选择车长");
                }
            }
        });
    }

    private void initListView() {
        typeAdapter = new TypeAdapter(this, typeList);
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(typeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                typeAdapter.setSelectedPosition(position);
                // notifyDataSetInvalidated makes the list rebind its rows after the selected
                // position changes.
                typeAdapter.notifyDataSetInvalidated();

                // Clearing length first keeps a length chosen under the previous type from being
                // returned with the new one.
                length = null;
                type = typeList.get(position);
                selectLengthList = getTypeLength(type.getNodeids());
                // A new SubAdapter and listener are built on every type tap; the inner listener
                // reads the type and selectLengthList fields, so it always uses the latest type.
                subAdapter = new SubAdapter(getApplicationContext(), selectLengthList);
                subListView.setAdapter(subAdapter);
                subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        subAdapter.setSelectedPosition(position);
                        subAdapter.notifyDataSetInvalidated();

                        length = selectLengthList.get(position);
                        // A null entry comes from a node id that had no match in lengthMap; the
                        // prompt is shown and the screen stays open.
                        if (length != null) {
                            Intent i = new Intent();
                            i.putExtra("typeId", type.getId());
                            i.putExtra("typeValue", type.getValue());
                            i.putExtra("lengthId", length.getId());
                            i.putExtra("lengthValue", length.getValue());
                            setResult(RESULT_OK, i);
                            finish();
                        } else {
                            showToast("请选择车长");
                        }
                    }
                });

            }

        });
        // subListView is assigned after the listener above is registered, but that listener only
        // touches it on a tap, which comes after initListView has returned.
        subListView = (ListView) findViewById(R.id.subListView);
    }

    private void initData() {
        typeList = getType();
        lengthList = getLength();
    }

    private List<TypeModel> getType() {
        List<TypeModel> typeModelList = null;
        try {
            // On DbException the stack trace is printed and null is returned.
            typeModelList = DbHelper.getDbUtils((short) 0).findAll(TypeModel.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return typeModelList;
    }

    private List<DictModel> getLength() {
        List<DictModel> list = getDict("hyr_truck.carriage_length");

        // A null dictionary becomes an empty list and leaves lengthMap empty.
        if (list == null) {
            list = new ArrayList<>();
        } else {
            for (DictModel model : list) {
                lengthMap.put(model.getId(), model);
            }

        }

        return list;
    }

    /**
     * Maps each id from splitting node at "," through lengthMap, in order; e.g. "3,5" gives the
     * entries for ids 3 and 5. An id absent from the map adds null, and a null lengthList gives an
     * empty result.
     */
    private List<DictModel> getTypeLength(String node) {
        List<DictModel> mLength = new ArrayList<>();
        if (lengthList != null) {
            List<String> ids = StringUtil.splitStr2List(node, ",");
            for (String id : ids) {
                mLength.add(lengthMap.get(id));
            }
        }

        return mLength;
    }
}
