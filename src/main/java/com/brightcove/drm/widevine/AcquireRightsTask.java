/*
 * Acquires a Widevine license off the UI thread. The constructor stores a DrmManagerClient along
 * with the server URI, device ID and portal. doInBackground takes exactly one Source and uses its
 * URL as the asset URI. It combines that URI with the stored values through getDrmInfoRequest and
 * returns the integer status from DrmManagerClient.acquireRights.
 */
package com.brightcove.drm.widevine;

import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.os.AsyncTask;

import com.brightcove.player.model.Source;

/**
 * This task handles the license acquisition process.
 */
public class AcquireRightsTask extends AsyncTask<Source, Void, Integer> {

    /**
     * Set once in the constructor and used for the single request this task makes.
     */
    private DrmManagerClient mDrmManagerClient;
    private String mDrmServerUri;
    private String mDeviceId;
    private String mPortalId;

    public AcquireRightsTask(DrmManagerClient drmManagerClient, String drmServerUri, String deviceId, String portalId) {
        mDrmManagerClient = drmManagerClient;
        mDrmServerUri = drmServerUri;
        mDeviceId = deviceId;
        mPortalId = portalId;
    }

    @Override
    protected Integer doInBackground(Source... sources) {
        // AsyncTask passes the arguments of execute in as this varargs array, so calling execute
        // with no Source, a null array or two or more sources throws IllegalArgumentException
        // before any request is built.
        if (sources == null || sources.length == 0) {
            throw new IllegalArgumentException("Must provide a source to acquire rights.");
        }
        if (sources.length > 1) {
            throw new  IllegalArgumentException("Cannot acquire rights for more than 1 source.");
        }

        Source source = sources[0];
        String assetUri = source.getUrl();

        return mDrmManagerClient.acquireRights(getDrmInfoRequest(assetUri, mDrmServerUri, mDeviceId, mPortalId));
    }

    /**
     * Prepare a DrmInfoRequest to tell the {@link android.drm.DrmManagerClient} how to
     * acquire rights.
     */
    private static DrmInfoRequest getDrmInfoRequest(String assetUri, String drmServerUri,
                                                    String deviceId, String portalId) {
        // The rights-acquisition request type and the Widevine MIME type tell the DRM framework
        // which kind of request this is and which plugin should handle it.
        DrmInfoRequest rightsAcquisitionInfo = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, WidevinePlugin.MIME_TYPE);
        rightsAcquisitionInfo.put("WVDRMServerKey", drmServerUri);
        rightsAcquisitionInfo.put("WVAssetURIKey", assetUri);
        rightsAcquisitionInfo.put("WVDeviceIDKey", deviceId);
        rightsAcquisitionInfo.put("WVPortalKey", portalId);

        return rightsAcquisitionInfo;
    }
}
