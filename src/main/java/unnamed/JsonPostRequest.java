/*
 * Gives callers a named type for sending a JSON body. Every argument, the HTTP method included,
 * goes unchanged to Volley's JsonObjectRequest, which parses the answer as a JSONObject.
 */
package unnamed;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/** Posts a JSON object and delivers the server's JSON object answer. */
public class JsonPostRequest extends JsonObjectRequest {
    public JsonPostRequest(int method, String url, JSONObject body,
                           Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }
}
