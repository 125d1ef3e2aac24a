/*
 * Runs on the UI thread after the server-list request finishes. When the request was made with
 * refresh set, it pushes the activity's current serverList into the adapter and hides the loading
 * view.
 */
package com.pelronix.ravo.ui.activity;

import android.view.View;

public class ServerListRefreshTask implements Runnable {
    public final ServerListRequestListener listener;
    public ServerListRefreshTask(ServerListRequestListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        if (listener.refresh) {
            ChooseActivity.getAdapter(listener.activity).updateData(ChooseActivity.getServerList(listener.activity ));
            ChooseActivity.getAdapter(listener.activity).notifyDataSetChanged();
            ChooseActivity.getLoadingLayout(listener.activity).setVisibility(View.GONE);
        }
    }
}
