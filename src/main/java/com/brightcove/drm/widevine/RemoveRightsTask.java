/*
 * Removes the license for a single Source in the background. doInBackground requires exactly one
 * Source, uses its URL as the asset URI, and returns the status code from
 * DrmManagerClient.removeRights.
 */
package com.brightcove.drm.widevine;

import android.drm.DrmManagerClient;
import android.os.AsyncTask;

import com.brightcove.player.model.Source;

/**
 * This task handles the rights removal of a single <code>Source</code> asset.
 */
public class RemoveRightsTask extends AsyncTask<Source, Void, Integer> {

    private DrmManagerClient mDrmManagerClient;

    public RemoveRightsTask(DrmManagerClient drmManagerClient) {
        mDrmManagerClient = drmManagerClient;
    }

    @Override
    protected Integer doInBackground(Source... sources) {
        // A null, empty or multi-element array throws IllegalArgumentException before the client
        // is called.
        if (sources == null || sources.length == 0) {
            throw new IllegalArgumentException("Must provide a source to acquire rights.");
        }
        if (sources.length > 1) {
            throw new  IllegalArgumentException("Cannot acquire rights for more than 1 source.");
        }

        Source source = sources[0];
        String assetUri = source.getUrl();

        return mDrmManagerClient.removeRights(assetUri);
    }
}
