package com.bratavik.hyr.ndriver.common.socket;

/**
 * 接口常量定义
 *
 */
public class SocketConstants {
	
	/**
	 * Shared endpoint for every socket sender in this package.
	 */
	public static final String IP = "203.0.113.10";
	
	public static final int PORT = 903;
}
