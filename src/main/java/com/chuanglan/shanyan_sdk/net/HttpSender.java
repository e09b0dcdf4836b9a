/*
 * Sends one HTTP GET or POST to a fixed URL and hands the open connection to a ResponseCallback.
 * request picks the timeouts, then chooses one of two matching senders by URL scheme. A POST body
 * is either URL-encoded form data or a JSON map that is compressed and encrypted with a random
 * session key. That session key travels in the Data-Key header, encrypted with a public key.
 * Failures while sending go to onFailure rather than being thrown, and the connection is
 * disconnected after the callback returns.
 */
package com.chuanglan.shanyan_sdk.net;

import android.content.Context;

import com.chuanglan.shanyan_sdk.SdkConstants;
import com.chuanglan.shanyan_sdk.utils.CipherUtils;
import com.chuanglan.shanyan_sdk.utils.CryptoUtils;
import com.chuanglan.shanyan_sdk.utils.PrefsUtils;
import com.chuanglan.shanyan_sdk.utils.RandomUtils;
import com.chuanglan.shanyan_sdk.utils.ValidationUtils;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Each instance is bound to one URL, and its headers map is applied to every request made through
 * it.
 */
class HttpSender {

    private String url = null;
    /**
     * Extra request properties that setHeaders copies onto each connection before the method and
     * body headers are set, so a later setRequestProperty with the same name replaces them.
     */
    private Map<String, String> headers = null;
    private Context context;

    HttpSender(String url, Context context) {
        this.url = url;
        this.context = context;
        this.headers = new HashMap<>();
    }

    void request(HttpMethod method, Map<String, String> params, final ResponseCallback callback, final Boolean isJson, String publicKey) {
        // initTimeOut is in seconds and defaults to 4 when it is not stored. With the default,
        // 4000 ms minus SdkConstants.RESERVED_TIME is split evenly between the connect and read
        // timeouts.
        int initTimeOut = PrefsUtils.getInt(context, "initTimeOut", 4);
        int connect = Math.round((initTimeOut * 1000 - SdkConstants.RESERVED_TIME) / 2);
        int read = connect;
        // isJson must be non-null, because it is unboxed here outside any try and a null throws to
        // the caller. JSON requests ignore the stored budget and use a fixed 5 s connect and 25 s
        // read.
        if (isJson) {
            connect = 5000;
            read = 25000;
        }
        // The prefix check is case-sensitive, so only a URL starting with lowercase https takes
        // the HTTPS path, whose cast needs an HTTPS connection. Every other URL goes through
        // doRequest.
        if (url.startsWith("https")) {
            doSecureRequest(method, params, callback, isJson, publicKey, connect, read);
        } else {
            doRequest(method, params, callback, isJson, publicKey, connect, read);
        }
    }

    public void post(Map<String, String> params, ResponseCallback callback, final Boolean isJson, String publicKey) {
        request(HttpMethod.POST, params, callback, isJson, publicKey);
    }

    /**
     * isJson false keeps the stored timeout budget. The empty public key is never read, because
     * the GET branch skips encryption.
     */
    public void get(ResponseCallback callback) {
        request(HttpMethod.GET, null, callback, false, "");
    }

    /**
     * Opens the HTTPS connection, writes any body, and calls onConnected while the connection is
     * still open. The finally block disconnects afterwards, so the callback must finish reading
     * the response before it returns. Any exception from opening, encoding, encrypting or writing
     * reaches onFailure with the exception text and its simple class name.
     */
    private void doSecureRequest(HttpMethod method, Map<String, String> params, ResponseCallback callback, Boolean isJson, String publicKey, int connectTimeout, int readTimeout) {
        HttpsURLConnection conn = null;
        OutputStream out = null;
        OutputStream os = null;
        try {
            URL url = new URL(this.url);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // Custom headers go on first so that the fixed headers set below replace any with the
            // same name.
            setHeaders(conn);
            if (method == HttpMethod.GET) {
                conn.setRequestMethod("GET");
            } else {
                if (isJson) {

                    conn.setRequestMethod("POST");
                    // Null params give an empty body, which is still encrypted and sent.
                    byte[] data = encodeJson(params);

                    // Random session key: the first 16 characters serve as IV, the rest as key
                    String strTmpKey = RandomUtils.randomString();
                    // The random string needs at least 16 characters. Characters after the 16th
                    // become the key content, and the whole string is what gets encrypted for the
                    // server.
                    String strKeyIv = strTmpKey.substring(0, 16);
                    String strKeyContent = strTmpKey.substring(16);
                    // publicKey is one prefix character followed by the key text, and the prefix
                    // is echoed in front of the encrypted session key in Data-Key. An empty
                    // publicKey throws here and ends in onFailure.
                    String rsaPub = publicKey.substring(1);
                    String key = publicKey.substring(0, 1);
                    String DataKey = CryptoUtils.encrypt(strTmpKey.getBytes(), CryptoUtils.getPublicKey(rsaPub));
                    byte[] bodyData = CipherUtils.encrypt(data, strKeyIv, strKeyContent);

                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Content-Encoding", "gzip");
                    conn.setRequestProperty("Data-Key", key + DataKey);
                    conn.setRequestProperty("sdkVersion", "2.3.3.3");
                    // An empty encrypted key skips the body and reports an empty byte array
                    // through onData instead of onConnected. The finally block still disconnects.
                    if (ValidationUtils.isEmpty(DataKey)) {
                        callback.onData(new byte[0]);
                        return;
                    }

                    out = conn.getOutputStream();
                    out.write(bodyData);
                } else {
                    conn.setRequestMethod("POST");

                    // Form bodies get an explicit Content-Length, while the JSON branch leaves the
                    // length to the connection.
                    byte[] data = encodeForm(params);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", Integer.toString(data.length));
                    os = conn.getOutputStream();
                    os.write(data);
                }

            }
            callback.onConnected(conn);
        } catch (Exception e) {
            callback.onFailure(e.toString(), e.getClass().getSimpleName());
        } finally {

            // Each cleanup step has its own try, so a failure in one does not skip the ones after
            // it.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Runs the same flow as doSecureRequest over a plain HttpURLConnection, including the session
     * key, the Data-Key header, the empty-key early return and the cleanup order. A change to
     * either body format needs the same change in both methods.
     */
    private void doRequest(HttpMethod method, Map<String, String> params, ResponseCallback callback, Boolean isJson, String publicKey, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        OutputStream out = null;
        OutputStream os = null;
        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            setHeaders(conn);

            if (method == HttpMethod.GET) {
                conn.setRequestMethod("GET");
            } else {
                if (isJson) {
                    conn.setRequestMethod("POST");
                    byte[] data = encodeJson(params);

                    String strTmpKey = RandomUtils.randomString();
                    String strKeyIv = strTmpKey.substring(0, 16);
                    String strKeyContent = strTmpKey.substring(16);
                    String rsaPub = publicKey.substring(1);
                    String key = publicKey.substring(0, 1);
                    String DataKey = CryptoUtils.encrypt(strTmpKey.getBytes(), CryptoUtils.getPublicKey(rsaPub));
                    byte[] bodyData = CipherUtils.encrypt(data, strKeyIv, strKeyContent);

                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Content-Encoding", "gzip");
                    conn.setRequestProperty("Data-Key", key + DataKey);
                    conn.setRequestProperty("sdkVersion", "2.3.3.3");
                    if (ValidationUtils.isEmpty(DataKey)) {
                        callback.onData(new byte[0]);
                        return;
                    }

                    out = conn.getOutputStream();
                    out.write(bodyData);
                } else {
                    conn.setRequestMethod("POST");

                    byte[] data = encodeForm(params);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", Integer.toString(data.length));
                    os = conn.getOutputStream();
                    os.write(data);
                }

            }
            callback.onConnected(conn);
        } catch (Exception e) {
            callback.onFailure(e.toString(), e.getClass().getSimpleName());
        } finally {


            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    }

    private void setHeaders(HttpURLConnection conn) {
        Set<Entry<String, String>> entrySet = headers.entrySet();
        for (Entry<String, String> entry : entrySet) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * This overload is chosen for HTTPS connections by static type and copies the same entries.
     */
    private void setHeaders(HttpsURLConnection con) {
        Set<Entry<String, String>> entrySet = headers.entrySet();

        for (Entry<String, String> entry : entrySet) {
            con.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Joins URL-encoded key=value pairs with & in the map's iteration order, then returns UTF-8
     * bytes. For example, {a=1, b=x y} gives a=1&b=x+y. Null params give an empty body, and a null
     * key or value makes URLEncoder throw, which the caller reports through onFailure.
     */
    private byte[] encodeForm(Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null) {
            return new byte[0];
        }

        StringBuilder sb = new StringBuilder();
        Set<Entry<String, String>> entrySet = params.entrySet();

        for (Entry<String, String> entry : entrySet) {
            sb.append(URLEncoder.encode(entry.getKey(), "utf-8")).append("=")
                    .append(URLEncoder.encode(entry.getValue(), "utf-8")).append("&");
        }
        // Drops the & added after the last pair. An empty map leaves the builder empty and yields
        // an empty string.
        String data = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : sb.toString();
        return data.getBytes("utf-8");
    }

    private byte[] encodeJson(Map<String, String> params) {
        if (params == null) {
            return new byte[0];
        }
        // Turns the map into JSON object text and passes it through CipherUtils.compress. The
        // result is sent under a gzip Content-Encoding header.
        return CipherUtils.compress(new JSONObject(params).toString());
    }
}
