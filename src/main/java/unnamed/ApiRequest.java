/*
 * Volley asks getHeaders when it sends a request and calls parseNetworkResponse on its worker
 * thread to turn the raw bytes into the string the listener receives. The headers come from
 * DeviceInfo.getHeaders each time, so they carry whatever token is stored at that moment.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * String request for every API call (GET, or POST with an overridden body). Sends the app's
 * headers and reads the body as UTF-8 unless the server names another charset.
 */
public class ApiRequest extends StringRequest {
    public ApiRequest(int method, String url, Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return DeviceInfo.getHeaders();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The charset comes from the Content-Type header; UTF-8 is used when the server names
        // none.
        String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
        String parsed = new String(response.data, Charset.forName(charset));
        // parseCacheHeaders builds the cache entry from the response's cache headers, so Volley's
        // cache follows what the server allows.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
