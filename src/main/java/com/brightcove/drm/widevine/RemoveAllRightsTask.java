package com.brightcove.drm.widevine;

import android.drm.DrmManagerClient;
import android.os.AsyncTask;

/**
 * This task handles the rights removal for ALL assets.
 */
public class RemoveAllRightsTask extends AsyncTask<Void, Void, Integer> {

    private DrmManagerClient mClient;

    public RemoveAllRightsTask(DrmManagerClient client) {
        mClient = client;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // This removes all rights held through this client, not those of one source. The result is
        // the client's status code.
        return mClient.removeAllRights();
    }
}
