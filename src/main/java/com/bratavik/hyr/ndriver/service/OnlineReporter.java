/*
 * Sends one online report for a device over a raw TCP socket on its own thread. run connects to
 * the fixed IP and PORT, writes a single message carrying the device number and closes the socket,
 * and nothing is read back.
 */
package com.bratavik.hyr.ndriver.service;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 上报在线信息
 */
public class OnlineReporter extends Thread {
    public static final String IP = "203.0.113.10";
    public static final int PORT = 903;
    private String mDeviceNO;

    public OnlineReporter(String deviceno) {
        mDeviceNO = deviceno;
    }

    @Override
    public void run() {
        // A null or empty device number skips the whole send, so no socket is opened.
        if (!TextUtils.isEmpty(mDeviceNO)) {
            Socket socket = null;
            try {
                socket = new Socket();
                InetAddress ip = InetAddress.getByName(IP);
                InetSocketAddress socketAddr = new InetSocketAddress(ip, PORT);
                // The connect call waits up to 30,000 ms, which is 30 seconds, before it fails;
                // any failure is only printed.
                socket.connect(socketAddr, 30000);
                OutputStream out = socket.getOutputStream();
                // getBytes uses the platform's default charset. The device number sits between the
                // fixed prefix and a closing '#'.
                byte[] tosend = ("~KEEPR&5&2001|2|" + mDeviceNO + "#").getBytes();
                out.write(tosend);
                out.flush();
            } catch (Exception e) {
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
}
