// Stand-in for the device's DRM agent (a device, not had here): a Robolectric shadow of
// DrmManagerClient's native methods only, so that the framework's own DrmManagerClient code runs on
// top of it. It keeps one rights store for the device, grants every licence for LICENSE_DURATION
// seconds and reaches no server: the server URI is only checked for presence.
package stub.drm;

import android.content.ContentValues;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shadows the native methods of DrmManagerClient with one in-memory rights store shared by every
 * instance and emptied by reset. A rights-acquisition request is granted as soon as it is
 * processed, without reaching the server named in the request; that value is only checked for
 * being non-empty, and licence constraints are computed from the acquisition time.
 */
@Implements(DrmManagerClient.class)
public class ShadowDrmManagerClient {

    public static final int LICENSE_DURATION = 86400;

    private static final String PORTAL = "WVPortalKey";
    private static final String ASSET_URI = "WVAssetURIKey";
    private static final String DRM_SERVER = "WVDRMServerKey";

    /** Each held asset URI and the time, in seconds, its rights were acquired. */
    private static final Map<String, Long> rights = new ConcurrentHashMap<String, Long>();

    private Object listenerReference;

    @Resetter
    public static void reset() {
        rights.clear();
    }

    @Implementation
    protected void _setListeners(int uniqueId, Object weakThis) {
        listenerReference = weakThis;
    }

    @Implementation
    protected DrmInfo _acquireDrmInfo(int uniqueId, DrmInfoRequest request) {
        String key;
        if (request.getInfoType() == DrmInfoRequest.TYPE_REGISTRATION_INFO) {
            key = PORTAL;
        } else if (request.getInfoType() == DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO
                && !isEmpty(request.get(DRM_SERVER))) {
            key = ASSET_URI;
        } else {
            return null;
        }
        Object value = request.get(key);
        if (isEmpty(value)) {
            return null;
        }
        DrmInfo info = new DrmInfo(request.getInfoType(),
                value.toString().getBytes(StandardCharsets.UTF_8), request.getMimeType());
        Iterator<String> keys = request.keyIterator();
        while (keys.hasNext()) {
            String name = keys.next();
            info.put(name, request.get(name));
        }
        return info;
    }

    @Implementation
    protected DrmInfoStatus _processDrmInfo(int uniqueId, DrmInfo info) {
        if (info.getInfoType() != DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO) {
            return null;
        }
        String assetUri = info.get(ASSET_URI).toString();
        // Rights are granted here with no server exchange, and the time is kept in whole seconds
        // so that _getConstraints can add LICENSE_DURATION to it.
        rights.put(assetUri, System.currentTimeMillis() / 1000);
        notifyInfo(uniqueId, DrmInfoEvent.TYPE_RIGHTS_INSTALLED, assetUri);
        return new DrmInfoStatus(DrmInfoStatus.STATUS_OK, info.getInfoType(), null,
                info.getMimeType());
    }

    @Implementation
    protected int _checkRightsStatus(int uniqueId, String path, int action) {
        return rights.containsKey(path)
                ? DrmStore.RightsStatus.RIGHTS_VALID : DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
    }

    @Implementation
    protected int _removeRights(int uniqueId, String path) {
        if (rights.remove(path) == null) {
            return DrmManagerClient.ERROR_UNKNOWN;
        }
        notifyInfo(uniqueId, DrmInfoEvent.TYPE_RIGHTS_REMOVED, path);
        return DrmManagerClient.ERROR_NONE;
    }

    @Implementation
    protected int _removeAllRights(int uniqueId) {
        rights.clear();
        return DrmManagerClient.ERROR_NONE;
    }

    @Implementation
    protected ContentValues _getConstraints(int uniqueId, String path, int action) {
        ContentValues constraints = new ContentValues();
        Long acquired = rights.get(path);
        if (acquired == null) {
            constraints.put("WVLastErrorKey", "No rights are held for " + path);
            return constraints;
        }
        constraints.put(DrmStore.ConstraintsColumns.LICENSE_START_TIME, acquired);
        constraints.put(DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME, acquired + LICENSE_DURATION);
        constraints.put(DrmStore.ConstraintsColumns.LICENSE_AVAILABLE_TIME, LICENSE_DURATION);
        constraints.put("WVLicenseTypeKey", 1); // streaming
        constraints.put("WVLicensedResolutionKey", 2); // HD
        return constraints;
    }

    private void notifyInfo(int uniqueId, int infoType, String message) {
        if (listenerReference != null) {
            DrmManagerClient.notify(listenerReference, uniqueId, infoType, message);
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
