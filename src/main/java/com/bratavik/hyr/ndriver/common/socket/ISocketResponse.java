/*
 * Callback contract that takes one response string through onSocketResponse.
 */
package com.bratavik.hyr.ndriver.common.socket;

public interface ISocketResponse {
	public void onSocketResponse(String response);
}
