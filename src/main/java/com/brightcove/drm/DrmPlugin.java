/*
 * Declares the contract for a DRM plugin. The long-running steps (registration, acquiring rights,
 * checking rights status and removing rights) come back as AsyncTask objects that yield a DrmInfo
 * or an integer status. The license getters read fields from a ContentValues object returned by
 * getConstraints. The three listener setters pass DrmManagerClient callbacks to the caller.
 */
package com.brightcove.drm;

import android.content.ContentValues;
import android.drm.DrmInfo;
import android.drm.DrmManagerClient;
import android.os.AsyncTask;

import com.brightcove.player.model.Source;

public interface DrmPlugin { 

    public enum LicenseResolution {
        SD, HD, UNKNOWN
    }

    public enum LicenseType { 
        STREAMING, OFFLINE, EITHER, UNKNOWN
    }

    public AsyncTask<Void, Void, DrmInfo> register();

    public boolean canHandle(Source source);
 
    public AsyncTask<Source, Void, Integer> acquireRights(Source source);

    public AsyncTask<Source, Void, Integer> checkRightsStatus(Source source);

    public AsyncTask<Source, Void, Integer> checkRightsStatus(Source source, int action);

    public AsyncTask<Source, Void, Integer> removeRights(Source source);

    public AsyncTask<Void, Void, Integer> removeAllRights();

    public void release();

    public ContentValues getConstraints(Source source);
    
    public ContentValues getConstraints(Source source, int action);

    /**
     * These getters do not look up a Source themselves, so a caller first gets the constraints for
     * a Source from getConstraints and then passes that ContentValues object in.
     */
    public int getLicenseStartTime(ContentValues constraints);

    public int getLicenseExpiryTime(ContentValues constraints);

    public int getLicenseAvailableTime(ContentValues constraints);

    public LicenseType getLicenseType(ContentValues constraints);

    public LicenseResolution getLicenseResolution(ContentValues constraints);

    public String getLastError(ContentValues constraints);

    public DrmManagerClient getDrmManagerClient();

    public void setOnErrorListener(DrmManagerClient.OnErrorListener listener);

    public void setOnEventListener(DrmManagerClient.OnEventListener listener);

    public void setOnInfoListener(DrmManagerClient.OnInfoListener listener);

}
