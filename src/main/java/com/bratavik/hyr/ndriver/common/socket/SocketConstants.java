package com.bratavik.hyr.ndriver.common.socket;

/**
 * 接口常量定义
 *
 */
public class SocketConstants {
	
	/**
	 * Shared endpoint for every socket sender in this package; the system properties
	 * hyr.socket.ip and hyr.socket.port point it elsewhere.
	 */
	public static final String IP = System.getProperty("hyr.socket.ip", "203.0.113.10");
	
	public static final int PORT = Integer.getInteger("hyr.socket.port", 903);
}
