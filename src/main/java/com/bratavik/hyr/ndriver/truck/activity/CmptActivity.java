/*
 * Lets a user file a complaint about a goods record by picking one complaint type from a grid and
 * typing a remark. onCreate reads the user id and name from the launching Intent, registers
 * mHandler with the base activity and builds the views. A grid tap updates the adapter's highlight
 * and complaint_id together. The submit button sends userid, goods_id, complaint_id and the
 * trimmed remark through requestHttp. mHandler handles the reply: a response code of 0 closes the
 * screen, and any other outcome shows a toast.
 */
package com.bratavik.hyr.ndriver.truck.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.entity.DictModel;
import com.bratavik.hyr.ndriver.truck.adapter.CmptAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见投诉
 */
public class CmptActivity extends BaseActivity {
	/**
	 * Message codes handed to requestHttp and matched in mHandler, so the two values must stay
	 * distinct.
	 */
	private final static int SUBMIT_SUCCESS = 0;
    private final static int SUBMIT_FAILED  = 1;

	private LinearLayout llPre;
	private TextView tvCurr;
	private EditText etName,etContent;
	private TextView tvSubmit;
	private GridView mGridView;
	
	private CmptAdapter mAdapter;
	private List<DictModel> mList = null;
	
	/**
	 * Dictionary id of the selected complaint type; it stays empty when the dictionary list is
	 * null, and it is sent as is.
	 */
	private String complaint_id = "";
	
	private String userId;
	private String userName;
	
	/**
	 * On success the response string is parsed as JSON. Code 0 shows a toast and finishes. Any
	 * other code shows the server's "message" field. A malformed body or a missing field only
	 * prints the stack trace, so the user sees nothing. On failure the raw response text is shown.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
            if (msg.what == SUBMIT_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if(code == 0){
						showToast("投诉成功");
						finish();
					}else {
						showToast(jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            } else if (msg.what == SUBMIT_FAILED) {
                String response = msg.getData().getString("response");
                showToast(response);
            }
        }
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cmpt);
		getWindow().setBackgroundDrawable(null);
		// goods_id is not read here; submit reads it from the same Intent each time it runs.
		userId = getIntent().getStringExtra("id");
		userName = getIntent().getStringExtra("name");
		setHandler(mHandler);
		initView();
	}
	
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	private void initView(){
		llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);
		tvCurr = (TextView) findViewById(R.id.tv_title_curr);
		tvCurr.setText(R.string.complaint_title);
		etName = (EditText) findViewById(R.id.et_complaint_name);
		etName.setText(userName);
		// Only a null list is guarded; an empty list makes get(0) throw. Index 0 is the default so
		// that it matches setSelectedPosition(0) below.
		mList = getDict("hyr_complaint.complaint_type");
		if(mList != null){
			complaint_id = mList.get(0).getId();
		}
		mAdapter = new CmptAdapter(this);
		mGridView = (GridView) findViewById(R.id.gv_cmpt);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The highlight and complaint_id change in the same tap, so the highlighted cell
				// is always the type that gets sent.
				mAdapter.setSelectedPosition(position);
				mAdapter.notifyDataSetChanged();
				complaint_id = mList.get(position).getId();
			}
		});
		mAdapter.setSelectedPosition(0);
		mAdapter.setData(mList);
		etContent = (EditText) findViewById(R.id.et_content);
		tvSubmit = (TextView) findViewById(R.id.tv_complaint_submit);
		tvSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				submit();
			}
		});
	}

	/**
     * 提交反馈
     */
    private void submit(){
    	// The name in etName is displayed only and is not sent. A remark made only of spaces is
    	// sent as an empty string.
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("userid", userId);
    	params.put("goods_id", getIntent().getStringExtra("goods_id"));
        params.put("complaint_id", complaint_id);
        params.put("remark", etContent.getText().toString().trim());
        requestHttp(Urls.METHOD_COMPLAINT_CREATE, params, false, null, SUBMIT_SUCCESS, SUBMIT_FAILED);
    }
}
