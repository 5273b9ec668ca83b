/*
 * Watches the SMS provider and hands at most one matching message per change to the Handler. Each
 * change queries rows of type 1 whose _id is above the static MAX_ID, newest first, and raises
 * MAX_ID past every row it reads. Only the first row with protocol 0 and a non-null body has its
 * text checked; if it contains both resource strings it goes out as a MessageItem in message 5.
 */
package com.bratavik.hyr.ndriver.common.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.bratavik.hyr.ndriver.R;

public class SMSObserver extends ContentObserver {
	public static final String TAG = "SMSObserver";

	/**
	 * Column indexes are positions in PROJECTION, not in the provider's table: 0 _id, 1 type, 2
	 * address, 3 body, 7 protocol.
	 */
	private static final int COLUMN_INDEX_PHONE = 2;
	private static final int COLUMN_INDEX_BODY = 3;
	private static final int COLUMN_INDEX_TYPE = 1;
	private static final int COLUMN_INDEX_ID = 0;
	private static final int COLUMN_INDEX_PROTOCOL = 7;
	/**
	 * A scan stops once the row index passes 10, so at most 12 rows are read per change.
	 */
	private static final int MAX_NUMS = 10;
	/**
	 * Static, so all observers in the process share it; starting at 0 means the first change
	 * considers any row of type 1.
	 */
	private static int MAX_ID = 0;
	private static final String SELECTION = "_id > %s and type = 1";
	
	private final String[] PROJECTION = new String[] {
			"_id", "type",
			"address", "body",
			"date", "thread_id",
			"read", "protocol" 	};
	private Context mContext;
	private Handler mHandler;
	private ContentResolver mResolver;

	public SMSObserver(Context context, ContentResolver resolver, Handler handler) {
		// Passing the handler to super makes onChange run on that handler's thread, the same
		// handler that receives the result.
		super(handler);
		mContext = context;
		mResolver = resolver;
		mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		Cursor cursor = mResolver.query(MessageConstant.CONTENT_URI,
				PROJECTION, String.format(SELECTION, MAX_ID), null, "date DESC");
		if (cursor == null)
			return;
		boolean hasDone = false;
		for (int i = 0; cursor.moveToNext(); i++) {

			int id = cursor.getInt(COLUMN_INDEX_ID);
			int type = cursor.getInt(COLUMN_INDEX_TYPE);
			String phone = cursor.getString(COLUMN_INDEX_PHONE);
			String body = cursor.getString(COLUMN_INDEX_BODY);
			int protocol = cursor.getInt(COLUMN_INDEX_PROTOCOL);
			// Reached only on the row after a plain message was handled; MAX_ID already holds that
			// message's id, so an older row never moves it back.
			if (hasDone){
				if (id > MAX_ID)
					MAX_ID = id;
				break;
			}
			
			if(protocol != 0 || body == null){
				if (id > MAX_ID)
					MAX_ID = id;
				if(i > MAX_NUMS)
					break;
				
				continue;
			}else {
				hasDone=true;
				// The handled message is not queried again on a later change.
				if (id > MAX_ID)
					MAX_ID = id;
			}
			
			
			MessageItem message = new MessageItem();
			message.setId(id);
			message.setType(type);
			message.setPhone(phone);
			message.setBody(body);
			message.setProtocol(protocol);


			if (body.contains(mContext.getString(R.string.sms_body_contain_authcode)) && body.contains(mContext.getString(R.string.sms_body_contain_company))) {

				Message msg = new Message();
				msg.what = 5;
				msg.obj = message;
				mHandler.sendMessage(msg);
				break;
			}

			if(i > MAX_NUMS)
				break;
		}
		cursor.close();
	}
}
