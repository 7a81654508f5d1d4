/*
 * request opens a connection with 15-second connect and read limits, and the default GET method
 * applies.
 */
package soloader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单的HTTP GET请求。
 */
class NetworkClient {

    /**
     * @return 响应内容的输入流，由调用方关闭
     * @throws IOException 网络出错或者响应码不是200
     */
    InputStream request(String url) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);

        // getResponseCode sends the request and waits for the status line, so network errors
        // surface here as IOException.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // On a non-200 reply the connection is released before throwing, because no stream is
            // handed out.
            connection.disconnect();
            throw new IOException("HTTP " + code + ": " + url);
        }
        return connection.getInputStream();
    }
}
