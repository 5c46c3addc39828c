/*
 * Registers the device in the background. doInBackground builds a registration-type DrmInfoRequest
 * that carries the portal given to the constructor. It passes the request to
 * DrmManagerClient.acquireDrmInfo, logs each key and value of the returned DrmInfo at debug level,
 * and returns that DrmInfo as the task result.
 */
package com.brightcove.drm.widevine;

import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Iterator;

/**
 * This task handles the device registration process.
 */
public class RegistrationTask extends AsyncTask<Void, Void, DrmInfo> {

    private static final String DEBUG_TAG = "RegistrationTask";

    private DrmManagerClient mDrmManagerClient;
    private String mPortal;

    public RegistrationTask(DrmManagerClient drmManagerClient, String portal) {
        mDrmManagerClient = drmManagerClient;
        mPortal = portal;
    }

    @Override
    protected DrmInfo doInBackground(Void... voids) {
        Log.d(DEBUG_TAG, "Registering device.");

        DrmInfoRequest drmInfoRequest = new DrmInfoRequest(DrmInfoRequest.TYPE_REGISTRATION_INFO, WidevinePlugin.MIME_TYPE);
        drmInfoRequest.put("WVPortalKey", mPortal);
        // The returned DrmInfo can be null, and it is passed on to the task result unchanged.
        DrmInfo registeredDevice = mDrmManagerClient.acquireDrmInfo(drmInfoRequest);

        log(registeredDevice);

        return registeredDevice;
    }

    /**
     * A null DrmInfo logs nothing here, so only the earlier line saying the device is being
     * registered appears.
     */
    private void log(DrmInfo registeredDevice) {
        if (registeredDevice != null) {
            Log.d(DEBUG_TAG, "Registered Device:");
            Iterator<String> it = registeredDevice.keyIterator();
            while (it.hasNext()) {
                String key = it.next();
                Object value = registeredDevice.get(key);
                Log.d(DEBUG_TAG, key + ": " + value);
            }
        }
    }
}
