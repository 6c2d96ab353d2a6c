/*
 * Runs one JSON POST on a loader's background thread and hands the decoded response text to the
 * loader's callbacks. The constructor fixes the address, body and time-out; onStartLoading starts
 * a fresh load each time the loader starts, and loadInBackground opens, writes, checks the status
 * and reads, with the connection disconnected in finally on every exit.
 */
package jp.quamerix.okica.machinaka;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a JSON body and delivers the response body. A failed request (no connection, time-out or
 * an error status) delivers "", never null, because the callers use the result at once.
 */
public class AsyncHttpRequest extends AsyncTaskLoader<String> {

    private final String url;
    private final String json;
    // 接続・読み込みのタイムアウト（秒）
    private final int timeout;

    public AsyncHttpRequest(Context context, String url, String json, int timeout) {
        super(context);
        this.url = url;
        this.json = json;
        this.timeout = timeout;
    }

    @Override
    protected void onStartLoading() {
        // No result is kept between loads, so each start, including one after the host activity
        // restarts, sends a new request.
        forceLoad();
    }

    @Override
    public String loadInBackground() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Seconds become milliseconds here: a timeout of 10 gives 10000 ms for connecting and
            // again for each read.
            connection.setConnectTimeout(timeout * 1000);
            connection.setReadTimeout(timeout * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            // The body is written and closed before getResponseCode, which sends the request and
            // waits for the status line.
            out.close();
            // Only status 200 reads a body; any other code, such as 201 or 404, yields the same ""
            // as a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoding once at the end, rather than per 1024-byte chunk, keeps a multi-byte UTF-8
            // character that straddles two reads intact.
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
