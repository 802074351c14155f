// Stand-in for android-async-http's AsyncHttpClient (the app was written against a changed copy,
// with set_network_wap, that can't be had): a GET off the calling thread with HttpURLConnection,
// answered on the Looper of the thread that called get().
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AsyncHttpClient {
    private java.net.Proxy proxy = java.net.Proxy.NO_PROXY;

    // 1: through the proxy that the mobile APN sets, where there is one
    @SuppressWarnings("deprecation")
    public void set_network_wap(int wap) {
        String host = android.net.Proxy.getDefaultHost();
        int port = android.net.Proxy.getDefaultPort();
        proxy = (wap == 1 && host != null && port > 0)
                ? new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port))
                : java.net.Proxy.NO_PROXY;
    }

    public void get(final String url, final AsyncHttpResponseHandler handler) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Handler callback = new Handler(looper);
        // Each get starts a new Thread here, whereas the library runs its requests on a shared
        // thread pool.
        new Thread(new Runnable() {
            public void run() {
                String body = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(20000);
                    int code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    body = in == null ? null : read(in);
                    conn.disconnect();
                    if (code / 100 != 2) throw new IOException("HTTP " + code);
                    final String content = body;
                    callback.post(new Runnable() {
                        public void run() {
                            handler.onSuccess(content);
                        }
                    });
                } catch (final Exception e) {
                    final String content = body;
                    callback.post(new Runnable() {
                        public void run() {
                            handler.onFailure(e, content);
                        }
                    });
                }
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
