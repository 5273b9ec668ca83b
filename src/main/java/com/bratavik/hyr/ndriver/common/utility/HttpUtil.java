/*
 * GET and multipart POST over HttpURLConnection. Both open their connection through open, so they
 * share the same timeouts, and both read the body as UTF-8 through read. upload reports its
 * outcome to a handler itself through reply. get throws instead, so callers such as
 * BaseActivity.requestHttp call reply on their own.
 */
package com.bratavik.hyr.ndriver.common.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Blocking HTTP calls; run them off the main thread. Replies reach a handler as what plus the
 * body (or FAILED_TEXT) under "response".
 */
public class HttpUtil {

    /**
     * Readable text sent as the reply in place of a body whenever a network call fails.
     */
    public static final String FAILED_TEXT = "网络连接失败，请稍后重试";

    public static String get(String url, boolean useCaches) throws IOException {
        HttpURLConnection conn = open(url);
        conn.setUseCaches(useCaches);
        return read(conn);
    }

    /**
     * multipart/form-data POST of params and files.
     */
    public static void upload(String url, Map<String, String> params, List<FormFile> files, Handler handler,
                              int successWhat, int failedWhat) {
        // The millisecond time makes it unlikely that the boundary appears inside the content of
        // any part.
        String boundary = "----hyr" + System.currentTimeMillis();
        try {
            HttpURLConnection conn = open(url);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each text field becomes one part: the boundary line, Content-Disposition with
                // the field name, a blank line, then the value and CRLF.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (FormFile file : files) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getParameterName()
                        + "\"; filename=\"" + file.getFileName() + "\"\r\nContent-Type: " + file.getContentType()
                        + "\r\n\r\n").getBytes("UTF-8"));
                // The file's bytes follow its header unchanged, and the CRLF written after them
                // ends the part.
                InputStream in = new FileInputStream(file.getFile());
                copy(in, out);
                in.close();
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The boundary with a trailing -- is the closing delimiter that ends the multipart
            // body.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // read waits for the server's answer, so success is reported only after a response
            // arrives. An error status makes getInputStream throw, and the call then ends as
            // failedWhat.
            reply(handler, successWhat, read(conn));
        } catch (IOException e) {
            e.printStackTrace();
            reply(handler, failedWhat, FAILED_TEXT);
        }
    }

    public static void reply(Handler handler, int what, String response) {
        // obtainMessage sets this handler as the target, so sendMessage delivers the reply on the
        // handler's thread.
        Message msg = handler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putString("response", response);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private static HttpURLConnection open(String url) throws IOException {
        // Callers put the timestamp's space into the query as it is; a URL may not hold one.
        HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        // Allows 15 s to connect and 30 s for each read; a timeout throws SocketTimeoutException,
        // which the IOException catches handle.
        conn.setConnectTimeout(15 * 1000);
        conn.setReadTimeout(30 * 1000);
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = conn.getInputStream();
        copy(in, out);
        in.close();
        // The connection is released once the body has been read. The body is decoded as UTF-8
        // whatever charset the server declares.
        conn.disconnect();
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read reports the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }
}
