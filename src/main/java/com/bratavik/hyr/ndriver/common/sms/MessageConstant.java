/*
 * Holds the content URI of the platform SMS provider, which is used to query text messages.
 */
package com.bratavik.hyr.ndriver.common.sms;

import android.net.Uri;

public class MessageConstant {

    /** 短信内容提供者 */
    public static final Uri CONTENT_URI = Uri.parse("content://sms");
}
