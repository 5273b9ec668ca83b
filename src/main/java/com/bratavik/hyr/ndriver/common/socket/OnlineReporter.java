/*
 * A thread that opens a connection to the shared endpoint in SocketConstants, writes one record
 * holding the device number between a fixed prefix and a closing #, and closes the socket. A run
 * with an empty device number does nothing, and any connection or write error is only printed.
 */
package com.bratavik.hyr.ndriver.common.socket;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 向服务器上报设备在线状态的小工具
 *
 */
public class OnlineReporter extends Thread {
	/** 设备号 */
	private String mDeviceNO;
	
	/**
	 * 构造器
	 * @param deviceno	设备号
	 */
	public OnlineReporter(String deviceno) {
		this.mDeviceNO = deviceno;
	}

	@Override
	public void run() {
		if(TextUtils.isEmpty(mDeviceNO)) {
			return;
		}
		
		Socket socket = null;
		
		try {
	        socket = new Socket();
	        InetAddress ip2 = InetAddress.getByName(SocketConstants.IP);
			// The connect waits at most 30 seconds (30*1000 ms), and nothing is read back before
			// the socket is closed.
			socket.connect(new InetSocketAddress(ip2, SocketConstants.PORT), 30*1000);
			OutputStream os = socket.getOutputStream();
			// 构建流报文
			StringBuffer source = new StringBuffer()
					.append("~KEEPR&5&2001|2|")
					.append(mDeviceNO)  // 设备号
					.append("#");
			os.write(source.toString().getBytes());
			os.flush();
			
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			interrupt();
		}
	}
}
