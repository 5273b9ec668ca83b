/*
 * Lets a user file a complaint against a goods record by ticking any of six fixed reason rows and
 * adding a remark. Each row's ImageView tag stores 0 or 1 as its selected state. A click on the
 * row flips the tag and icon and adds or removes that row's dictionary id in the complaints map.
 * Rows map to fixed indexes of the complaint_type dictionary list. submit joins the map's ids with
 * commas and posts them through requestHttp, and mHandler reads the JSON reply.
 */
package com.bratavik.hyr.ndriver.truck.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.BaseActivity;
import com.bratavik.hyr.ndriver.common.constant.Urls;
import com.bratavik.hyr.ndriver.common.entity.DictModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见投诉
 */
public class ComplaintActivity extends BaseActivity {
	/**
	 * Message codes given to requestHttp and compared in mHandler.
	 */
	private final static int SUBMIT_SUCCESS = 0;
    private final static int SUBMIT_FAILED  = 1;

	private LinearLayout llPre;
	private TextView tvCurr;
	private EditText etName,etContent;
	private TextView tvSubmit;
	
	/**
	 * Each row has a clickable layout, an icon whose tag holds its state, and a label. Rows five
	 * and six have no label field.
	 */
	private LinearLayout llOne;
	private ImageView ivOne;
	private TextView tvOne;
	
	private LinearLayout llTwo;
	private ImageView ivTwo;
	private TextView tvTwo;
	
	private LinearLayout llThree;
	private ImageView ivThree;
	private TextView tvThree;
	
	private LinearLayout llFour;
	private ImageView ivFour;
	private TextView tvFour;
	
	private LinearLayout llFive;
	private ImageView ivFive;
	
	private LinearLayout llSix;
	private ImageView ivSix;
	
	/**
	 * Selected reason ids keyed by row name ("one".."six"); only keys present here are submitted.
	 */
	private Map<String, String> complaints = new HashMap<String, String>();
	private String userId;
	private String userName;
	/**
	 * Row one uses index 0, row two index 1, and so on up to row six at index 5.
	 */
	private List<DictModel> complaintList = null;
	
	/**
	 * Unlike a success, a non-zero code toasts the whole raw response body rather than one field
	 * of it. A JSON parse error is only printed.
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
						showToast(response);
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
		setContentView(R.layout.activity_complaint);
		getWindow().setBackgroundDrawable(null);
		userId = getIntent().getStringExtra("id");
		userName = getIntent().getStringExtra("name");
		setHandler(mHandler);
		initView();
	}
	

	private void initView(){
		llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);
		tvCurr = (TextView) findViewById(R.id.tv_title_curr);
		tvCurr.setText(R.string.complaint_title);
		etName = (EditText) findViewById(R.id.et_complaint_name);
		etName.setText(userName);
		
		// At least four dictionary entries are needed, since rows one to four read indexes 0 to 3;
		// fewer entries, or a null list, throw during setup. Rows five and six read indexes 4 and 5
		// when ticked.
		complaintList = getDict("hyr_complaint.complaint_type");
		// Row one starts out ticked: its id goes into the map here and ivOne's tag is set to 1
		// below, so the map and the tag agree from the start.
		complaints.put("one", complaintList.get(0).getId());
		
		llOne = (LinearLayout) findViewById(R.id.ll_reason_one);
		// The listener reads ivOne only when clicked, after the assignment below has run, so
		// registering it first does no harm.
		llOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setTag stored an Integer, which toString and valueOf turn back into an int. Any
				// value other than 0 counts as ticked, so a click on such a row unticks it.
				int status = Integer.valueOf(ivOne.getTag().toString());
				if(status == 0){
					ivOne.setImageResource(R.drawable.icon_radio_selected);
					ivOne.setTag(1);
					complaints.put("one", complaintList.get(0).getId());
				}else{
					ivOne.setImageResource(R.drawable.icon_radio_normal);
					ivOne.setTag(0);
					// If every row is unticked the map is empty, and submit then sends an empty
					// complaint_id.
					complaints.remove("one");
				}
			}
		});
		ivOne  = (ImageView) findViewById(R.id.iv_reason_one);
		ivOne.setTag(1);
		tvOne = (TextView) findViewById(R.id.tv_reason_one);
		tvOne.setText(complaintList.get(0).getValue());
		
		// Rows two to six repeat row one's toggle but start unticked with tag 0. Each row uses its
		// own map key and list index.
		llTwo = (LinearLayout) findViewById(R.id.ll_reason_two);
		llTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int status = Integer.valueOf(ivTwo.getTag().toString());
				if(status == 0){
					ivTwo.setImageResource(R.drawable.icon_radio_selected);
					ivTwo.setTag(1);
					complaints.put("two", complaintList.get(1).getId());
				}else{
					ivTwo.setImageResource(R.drawable.icon_radio_normal);
					ivTwo.setTag(0);
					complaints.remove("two");
				}
			}
		});
		ivTwo  = (ImageView) findViewById(R.id.iv_reason_two);
		ivTwo.setTag(0);
		tvTwo = (TextView) findViewById(R.id.tv_reason_two);
		tvTwo.setText(complaintList.get(1).getValue());
		
		llThree = (LinearLayout) findViewById(R.id.ll_reason_three);
		llThree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int status = Integer.valueOf(ivThree.getTag().toString());
				if(status == 0){
					ivThree.setImageResource(R.drawable.icon_radio_selected);
					ivThree.setTag(1);
					complaints.put("three", complaintList.get(2).getId());
				}else{
					ivThree.setImageResource(R.drawable.icon_radio_normal);
					ivThree.setTag(0);
					complaints.remove("three");
				}
			}
		});
		ivThree  = (ImageView) findViewById(R.id.iv_reason_three);
		ivThree.setTag(0);
		tvThree = (TextView) findViewById(R.id.tv_reason_three);
		tvThree.setText(complaintList.get(2).getValue());
		llFour = (LinearLayout) findViewById(R.id.ll_reason_four);
		llFour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int status = Integer.valueOf(ivFour.getTag().toString());
				if(status == 0){
					ivFour.setImageResource(R.drawable.icon_radio_selected);
					ivFour.setTag(1);
					complaints.put("four", complaintList.get(3).getId());
				}else{
					ivFour.setImageResource(R.drawable.icon_radio_normal);
					ivFour.setTag(0);
					complaints.remove("four");
				}
			}
		});
		ivFour  = (ImageView) findViewById(R.id.iv_reason_four);
		ivFour.setTag(0);
		tvFour = (TextView) findViewById(R.id.tv_reason_four);
		tvFour.setText(complaintList.get(3).getValue());
		
		// Unlike rows one to four, rows five and six get no label text from the list here.
		llFive = (LinearLayout) findViewById(R.id.ll_reason_five);
		llFive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int status = Integer.valueOf(ivFive.getTag().toString());
				if(status == 0){
					ivFive.setImageResource(R.drawable.icon_radio_selected);
					ivFive.setTag(1);
					complaints.put("five", complaintList.get(4).getId());
				}else{
					ivFive.setImageResource(R.drawable.icon_radio_normal);
					ivFive.setTag(0);
					complaints.remove("five");
				}
			}
		});
		ivFive  = (ImageView) findViewById(R.id.iv_reason_five);
		ivFive.setTag(0);
		
		llSix = (LinearLayout) findViewById(R.id.ll_reason_six);
		llSix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int status = Integer.valueOf(ivSix.getTag().toString());
				if(status == 0){
					ivSix.setImageResource(R.drawable.icon_radio_selected);
					ivSix.setTag(1);
					complaints.put("six", complaintList.get(5).getId());
				}else{
					ivSix.setImageResource(R.drawable.icon_radio_normal);
					ivSix.setTag(0);
					complaints.remove("six");
				}
			}
		});
		ivSix  = (ImageView) findViewById(R.id.iv_reason_six);
		ivSix.setTag(0);
		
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
    	// complaint_id may be empty or hold several comma-separated ids. The remark is trimmed
    	// first.
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("userid", userId);
    	params.put("goods_id", getIntent().getStringExtra("goods_id"));
        params.put("complaint_id", getComplaintString(complaints));
        params.put("remark", etContent.getText().toString().trim());
        requestHttp(Urls.METHOD_COMPLAINT_CREATE, params, false, null, SUBMIT_SUCCESS, SUBMIT_FAILED);
    }
    
    /**
     * Appends each id followed by a comma, then drops the final comma. For example, {one=a,
     * three=c} builds "a,c," and returns "a,c". Because the map is a HashMap, the order follows
     * hashing and not row order, so "c,a" is equally possible. An empty map returns "".
     */
    private String getComplaintString(Map<String, String> map){
    	StringBuilder sb = new StringBuilder();
    	for(String id : map.values()){
    		sb.append(id + ",");
    	}
    	// This guards the empty case, where deleteCharAt(-1) would throw.
    	if(sb.length() > 0){
    		sb.deleteCharAt(sb.length() - 1);
    	}
    	return sb.toString();
    }

}
