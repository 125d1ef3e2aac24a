/*
 * Listens on the shared Volley queue, which reports every finished request, and reacts only to the
 * ApiRequest it was built with. For that request, succeeded or failed, it posts a
 * ServerListRefreshTask to the activity's UI thread.
 */
package com.pelronix.ravo.ui.activity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import unnamed.ApiRequest;

public class ServerListRequestListener implements RequestQueue.RequestFinishedListener<String> {
    public final ChooseActivity activity;
    public final ApiRequest request;
    public final boolean refresh;
    public ServerListRequestListener(ChooseActivity activity, ApiRequest request, boolean refresh) {
        this.activity = activity;
        this.request = request;
        this.refresh = refresh;
    }

    @Override
    public void onRequestFinished(Request<String> finishedRequest) {
        // Reference comparison: only the very request passed to the constructor matches.
        if (finishedRequest == this.request) {
            activity.runOnUiThread(new ServerListRefreshTask(this));
        }
    }
}
