package com.brightcove.drm.widevine;

import android.drm.DrmManagerClient;
import android.os.AsyncTask;

import com.brightcove.player.model.Source;

/**
 * This task checks to see if the device has the rights to play an asset.
 */
public class CheckRightsStatusTask extends AsyncTask<Source, Void, Integer> {

    private DrmManagerClient mDrmManagerClient;
    /**
     * With the one-argument constructor this stays 0 and is passed to checkRightsStatus as is.
     */
    private int mAction;

    public CheckRightsStatusTask(DrmManagerClient drmManagerClient) {
        mDrmManagerClient = drmManagerClient;
    }

    public CheckRightsStatusTask(DrmManagerClient drmManagerClient, int action) {
        mDrmManagerClient = drmManagerClient;
        mAction = action;
    }

    @Override
    protected Integer doInBackground(Source... sources) {
        // Only a single Source is checked. An empty, null or multi-source call throws.
        if (sources == null || sources.length == 0) {
            throw new IllegalArgumentException("You must provide a source to check its rights");
        }

        if (sources.length > 1) {
            throw new IllegalArgumentException("Cannot check rights status on more than 1 source.");
        }

        Source source = sources[0];
        // Rights are looked up by URL, so it must match the URL they were acquired for.
        String assetUri = source.getUrl();
        // Return the widevine specific status code to the plugin.
        return mDrmManagerClient.checkRightsStatus(assetUri, mAction);
    }
}
