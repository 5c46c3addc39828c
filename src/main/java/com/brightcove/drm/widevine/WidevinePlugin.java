package com.brightcove.drm.widevine;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmManagerClient;
import android.drm.DrmManagerClient.OnErrorListener;
import android.drm.DrmManagerClient.OnEventListener;
import android.drm.DrmManagerClient.OnInfoListener;
import android.drm.DrmStore;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import com.brightcove.drm.DrmPlugin;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.media.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveVideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * A plugin that adds Widevine DRM support to the video player.
 * <p>
 * This plugin listens for 'selectSource' events and, if any of the provided
 * sources are detected to be Widevine protected (via the WVM delivery type
 * or a Widevine URL), then the plugin will acquire the rights to playback
 * this content.
 *</p><p>
 * This plugin also listens for 'willResumeContent' and
 * 'willInterruptContent' events and sets the Android MediaPlayer Surface view
 * accordingly.
 *</p><p>
 * <b>Important:</b> The app is <b>required</b> to call release() when
 * releasing the video player/view (rather than at some point thereafter).
 *</p>
 *
 */
@Emits(
        events = {
        "registerPlugin",
        "play",
        "typeAccountAlreadyRegistered",
        "typeAcquireDrmInfoFailed",
        "typeAllRightsRemoved",
        "typeAlreadyRegisteredByAnotherAccount",
        "typeDrmInfoProcessed",
        "typeNotSupported",
        "typeNoInternetConnection",
        "typeOutOfMemory",
        "typeProcessDrmInfoFailed",
        "typeRemoveAllRightsFailed",
        "typeRemoveRights",
        "typeRightsInstalled",
        "typeRightsNotInstalled",
        "typeRightsRemoved",
        "typeRightsRenewalNotAllowed",
        "typeWaitForRights"
})
@ListensFor(events = {
        "didSetSource",
        "selectSource",
        "willInterruptContent",
        "willResumeContent"})
public class WidevinePlugin
        extends AbstractComponent
        implements
            DrmPlugin,
            OnEventListener,
            OnErrorListener,
            OnInfoListener
{

    /**
     * The MIME type of the content to be played.
     */
    public static final String MIME_TYPE = "video/wvm";

    /**
     * The key into the properties map of the event that holds the {@link DrmEvent}.
     */
    public static final String DRM_EVENT = "drmEvent";

    /**
     * This class's TAG, used for logging purposes.
     */
    protected final static String TAG =
            WidevinePlugin.class.getSimpleName();

    private BrightcoveVideoView mVideoView;

    private OnWillResumeContentListener onWillResumeContentListener;

    private OnWillInterruptContentListener onWillInterruptContentListener;

    // -1 means the willResumeContent listener is not registered; any other value is the token from
    // eventEmitter.on that removes it.
    private int onWillResumeContentToken = -1;

    private int onWillInterruptContentToken = -1;

    /**
     * The {@link DrmManagerClient} used to manage Widevine DRM.
     */
    private DrmManagerClient mDrmManagerClient;

    /**
     * The Widevine DRM server URI assigned to your organization.
     */
    private String mDrmServerUri;

    /**
     * A unique identifier to identify each unique device.
     */
    private String mDeviceId;

    /**
     * The portal that your media is assigned to. All Widevine content must be assigned to a portal.
     */
    private String mPortalId;

    /**
     * An interface to define Widevine DRM constraint columns.
     */
    public interface ConstraintsColumns {

        /**
         * The type of license the constraints correspond to. The following values may be returned:
         * 1 - STREAMING 2 - OFFLINE 3 - EITHER
         */
        String LICENSE_TYPE = "WVLicenseTypeKey";

        /**
         * The resolution for which the license is used. The following values may be returned: 1 -
         * SD 2 - HD
         */
        String LICENSE_RESOLUTION = "WVLicensedResolutionKey";

        /**
         * The last error message. Note that there is no guarantee this message is set on failure.
         */
        String LAST_ERROR = "WVLastErrorKey";
    }

    /**
     * This plugin constructor sets listeners and initializes the Widevine DRM client.
     *
     * @param context The context of the current application.
     * @param videoView The {@link BrightcoveVideoView}.
     * @param drmServerUri The Widevine DRM server URI assigned to your organization.
     * @param deviceId A unique identifier to identify each device.
     * @param portalId The portal that your media is expected to be assigned to.
     */
    public WidevinePlugin(Context context, BrightcoveVideoView videoView,
            String drmServerUri, String deviceId, String portalId)
    {
        // The plugin shares the video view's event emitter, so the listeners and the events it
        // emits belong to that player.
        super(videoView.getEventEmitter(), WidevinePlugin.class);
        // Store a reference to the BCVideoView.
        mVideoView = videoView;
        // Add the plugin listeners.
        eventEmitter.on("selectSource", new OnSelectSourceListener());
        eventEmitter.on("didSetSource", new OnDidSetSourceListener());
        onWillResumeContentListener = new OnWillResumeContentListener();
        onWillInterruptContentListener = new OnWillInterruptContentListener();
        // Instantiate the DRM manager client.
        mDrmManagerClient = new DrmManagerClient(context);
        // Add the DRM listeners.
        mDrmManagerClient.setOnEventListener(this);
        // The plugin is the error and info listener as well as the event listener. Calling
        // setOnErrorListener, setOnEventListener or setOnInfoListener below replaces it, and the
        // matching type* events stop being emitted.
        mDrmManagerClient.setOnErrorListener(this);
        mDrmManagerClient.setOnInfoListener(this);
        // Store the DRM server (URI), device ID and portal ID.
        mDrmServerUri = drmServerUri;
        mDeviceId = deviceId;
        mPortalId = portalId;
        // Register with the DRM server.
        register();
        // Declare that this plugin is ready.
        Map<String, Object> customEventProperties = new HashMap<String, Object>();
        // registerPlugin is emitted only after the DRM client, its listeners and the stored IDs
        // are set up. Registration has only been started as an AsyncTask, so it may still be
        // running.
        customEventProperties.put("pluginName", "widevine");
        eventEmitter.emit("registerPlugin", customEventProperties);
    }

    // Each DRM callback is forwarded with the original DrmEvent stored under DRM_EVENT, so
    // listeners can read its type and message.
    private void emitDrmEvent(String eventType, DrmEvent event) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(DRM_EVENT, event);
        eventEmitter.emit(eventType, properties);
    }

    /**
     * {@inheritDoc}
     */
    public void onEvent(DrmManagerClient drmManagerClient, DrmEvent drmEvent) {
        switch (drmEvent.getType()) {
            case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
                Log.v(TAG, "All rights removed.");
                emitDrmEvent(WidevineEventType.TYPE_ALL_RIGHTS_REMOVED, drmEvent);
                break;
            case DrmEvent.TYPE_DRM_INFO_PROCESSED:
                Log.v(TAG, "Info processed.");
                emitDrmEvent(WidevineEventType.TYPE_DRM_INFO_PROCESSED, drmEvent);
                break;
            // Unknown event types are only logged and never emitted.
            default:
                Log.v(TAG, "Unknown event type: event = " + drmEvent +
                        ", type = " + drmEvent.getType());
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onError(DrmManagerClient drmManagerClient, DrmErrorEvent drmErrorEvent) {
        switch (drmErrorEvent.getType()) {
            case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
                Log.e(TAG, "Acquire DRM info failed.");
                emitDrmEvent(WidevineEventType.TYPE_ACQUIRE_DRM_INFO_FAILED, drmErrorEvent);
                break;
            case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
                Log.e(TAG, "Remove all rights failed.");
                emitDrmEvent(WidevineEventType.TYPE_REMOVE_ALL_RIGHTS_FAILED, drmErrorEvent);
                break;
            case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
                Log.e(TAG, "Process DRM info failed.");
                emitDrmEvent(WidevineEventType.TYPE_PROCESS_DRM_INFO_FAILED, drmErrorEvent);
                break;
            case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
                Log.e(TAG, "Rights not installed.");
                emitDrmEvent(WidevineEventType.TYPE_RIGHTS_NOT_INSTALLED, drmErrorEvent);
                break;
            case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
                Log.e(TAG, "Rights renewal not allowed.");
                emitDrmEvent(WidevineEventType.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED, drmErrorEvent);
                break;
            case DrmErrorEvent.TYPE_NOT_SUPPORTED:
                Log.e(TAG, "Not supported.");
                emitDrmEvent(WidevineEventType.TYPE_NOT_SUPPORTED, drmErrorEvent);
                break;
            case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
                Log.e(TAG, "Out of memory.");
                emitDrmEvent(WidevineEventType.TYPE_OUT_OF_MEMORY, drmErrorEvent);
                break;
            case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
                Log.e(TAG, "No internet connection.");
                emitDrmEvent(WidevineEventType.TYPE_NO_INTERNET_CONNECTION, drmErrorEvent);
                break;
            // Unknown error types are logged at verbose level and never emitted.
            default:
                Log.v(TAG, "Unknown error type: event = " + drmErrorEvent
                        + ", type = " + drmErrorEvent.getType());
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onInfo(DrmManagerClient drmManagerClient, DrmInfoEvent drmInfoEvent)
    {
        switch (drmInfoEvent.getType()) {
            case DrmInfoEvent.TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT:
                Log.v(TAG, "Already registered by another account.");
                emitDrmEvent(WidevineEventType.TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT, drmInfoEvent);
                break;
            case DrmInfoEvent.TYPE_REMOVE_RIGHTS:
                Log.v(TAG, "Remove rights.");
                emitDrmEvent(WidevineEventType.TYPE_REMOVE_RIGHTS, drmInfoEvent);
                break;
            case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
                Log.v(TAG, "Rights installed.");
                emitDrmEvent(WidevineEventType.TYPE_RIGHTS_INSTALLED, drmInfoEvent);
                break;
            case DrmInfoEvent.TYPE_WAIT_FOR_RIGHTS:
                Log.v(TAG, "Wait for rights.");
                emitDrmEvent(WidevineEventType.TYPE_WAIT_FOR_RIGHTS, drmInfoEvent);
                break;
            case DrmInfoEvent.TYPE_ACCOUNT_ALREADY_REGISTERED:
                Log.v(TAG, "Account already registered.");
                emitDrmEvent(WidevineEventType.TYPE_ACCOUNT_ALREADY_REGISTERED, drmInfoEvent);
                break;
            case DrmInfoEvent.TYPE_RIGHTS_REMOVED:
                Log.v(TAG, "Rights removed.");
                emitDrmEvent(WidevineEventType.TYPE_RIGHTS_REMOVED, drmInfoEvent);
                break;
            // Unknown info types are only logged and never emitted.
            default:
                Log.v(TAG, "Unknown info type: event = " + drmInfoEvent
                        + ", type = " + drmInfoEvent.getType());
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void release()
    {
        // The DrmManagerClient release method was added in Jellybean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Below Jelly Bean the client is not released here. The three listeners stay set on it
            // either way.
            mDrmManagerClient.release();
        }
    }

    @Override
    public AsyncTask<Void, Void, DrmInfo> register()
    {
        // Registration uses only the portal ID; the server URI and device ID are passed when
        // rights are acquired.
        return new RegistrationTask(mDrmManagerClient, mPortalId).execute();
    }

    @Override
    public boolean canHandle(Source source)
    {
        boolean handles = false;

        // A WVM delivery type wins without looking at the URL.
        if (source.getDeliveryType() == DeliveryType.WVM)
        {
            handles = true;
        }
        else
        {
            // Fall back to checking the URL for the widevine:// scheme or a .wvm extension.
            String uriString = source.getUrl();
            if (uriString != null
                    && (uriString.startsWith("widevine://") || uriString.contains(".wvm")))
            {
                handles = true;
            }
        }

        return handles;
    }

    @Override
    public AsyncTask<Source, Void, Integer> checkRightsStatus(Source source)
    {
        CheckRightsStatusTask checkRightsStatusTask =
                new CheckRightsStatusTask(mDrmManagerClient);
        // The started task is returned so the caller can wait for the result or cancel it.
        return checkRightsStatusTask.execute(source);
    }

    @Override
    public AsyncTask<Source, Void, Integer> checkRightsStatus(Source source, int action)
    {
        CheckRightsStatusTask checkRightsStatusTask =
                new CheckRightsStatusTask(mDrmManagerClient, action);
        return checkRightsStatusTask.execute(source);
    }

    @Override
    public AsyncTask<Source, Void, Integer> acquireRights(Source source)
    {
        AcquireRightsTask acquireRightsTask = new AcquireRightsTask(mDrmManagerClient,
                mDrmServerUri, mDeviceId, mPortalId);
        return acquireRightsTask.execute(source);
    }

    @Override
    public AsyncTask<Source, Void, Integer> removeRights(Source source)
    {
        RemoveRightsTask removeRightsTask = new RemoveRightsTask(mDrmManagerClient);
        return removeRightsTask.execute(source);
    }

    @Override
    public AsyncTask<Void, Void, Integer> removeAllRights()
    {
        RemoveAllRightsTask removeAllRightsTask = new RemoveAllRightsTask(mDrmManagerClient);
        return removeAllRightsTask.execute();
    }

    @Override
    public ContentValues getConstraints(Source source, int action) {
        return mDrmManagerClient.getConstraints(source.getUrl(), action);
    }

    @Override
    public ContentValues getConstraints(Source source) {
        // This is the same as getConstraints(source, DrmStore.Action.DEFAULT).
        return mDrmManagerClient.getConstraints(source.getUrl(), DrmStore.Action.DEFAULT);
    }

    @Override
    public int getLicenseStartTime(ContentValues constraints) {
        // The result is -1 when the key is absent or its value cannot be read as an integer.
        int licenseStartTime = -1; // default
        Integer startTime = constraints.getAsInteger(DrmStore.ConstraintsColumns.LICENSE_START_TIME);
        if (startTime != null) {
            licenseStartTime = startTime.intValue();
        }
        return licenseStartTime;
    }

    @Override
    public int getLicenseExpiryTime(ContentValues constraints) {
        // The result is -1 when no expiry time is present.
        int licenseExpiryTime = -1; // default
        Integer expiryTime = constraints
                .getAsInteger(DrmStore.ConstraintsColumns.LICENSE_EXPIRY_TIME);
        if (expiryTime != null) {
            licenseExpiryTime = expiryTime.intValue();
        }
        return licenseExpiryTime;
    }

    @Override
    public int getLicenseAvailableTime(ContentValues constraints) {
        // The result is -1 when no available time is present.
        int licenseAvailableTime = -1; // default
        Integer availableTime = constraints
                .getAsInteger(DrmStore.ConstraintsColumns.LICENSE_AVAILABLE_TIME);
        if (availableTime != null) {
            licenseAvailableTime = availableTime.intValue();
        }
        return licenseAvailableTime;
    }

    @Override
    public LicenseType getLicenseType(ContentValues constraints) {
        LicenseType licenseType = LicenseType.UNKNOWN; // default
        // The value maps as 1 to STREAMING, 2 to OFFLINE and 3 to EITHER. A missing value or any
        // other number gives UNKNOWN.
        Integer type = constraints.getAsInteger(ConstraintsColumns.LICENSE_TYPE);
        if (type != null) {
            switch (type) {
                case 1:
                    licenseType = LicenseType.STREAMING;
                    break;
                case 2:
                    licenseType = LicenseType.OFFLINE;
                    break;
                case 3:
                    licenseType = LicenseType.EITHER;
                    break;
            }
        }
        return licenseType;
    }

    @Override
    public LicenseResolution getLicenseResolution(ContentValues constraints) {
        LicenseResolution licenseResolution = LicenseResolution.UNKNOWN; // default
        // The value maps as 1 to SD and 2 to HD. A missing value or any other number gives
        // UNKNOWN.
        Integer resolution = constraints.getAsInteger(ConstraintsColumns.LICENSE_RESOLUTION);
        if (resolution != null) {
            switch (resolution) {
                case 1:
                    licenseResolution = LicenseResolution.SD;
                    break;
                case 2:
                    licenseResolution = LicenseResolution.HD;
                    break;
            }
        }
        return licenseResolution;
    }

    @Override
    public String getLastError(ContentValues constraints) {
        // This never returns null; it returns an empty string when no error is recorded.
        String lastError = ""; // default
        String tempLastError = constraints.getAsString(ConstraintsColumns.LAST_ERROR);
        if (tempLastError != null) {
            lastError = tempLastError;
        }
        return lastError;
    }

    private class OnSelectSourceListener implements EventListener {

        @Override
        public void processEvent(Event event) {
            // Get the Video for this media event.
            Video video = (Video) event.properties.get("video");

            // Loop through the sources of any source collections that
            // may be embedded in the video.
            for (SourceCollection sourceCollection : video.getSourceCollections().values()) {
                // Null collections and null sources are skipped rather than passed to canHandle.
                if (sourceCollection != null) {
                    for (Source source : sourceCollection.getSources()) {
                        if (source != null) {
                            // Only the first handled source across all collections is used.
                            // acquireRights runs as an AsyncTask and is not awaited, so the source
                            // is selected before its rights are installed.
                            if (canHandle(source)) {
                                acquireRights(source);
                                // Prevent the default source selection.
                                event.preventDefault();
                                // Select this Widevine source instead.
                                event.properties.put("source", source);
                                // The default selection is cancelled first, then the chosen source
                                // is put under "source" before responding, so the response carries
                                // this Widevine source.
                                eventEmitter.respond(event);
                                // Stop after one match is found.
                                return;
                            }
                        }
                    }
                }
            }
        }

    }

    private class OnDidSetSourceListener implements EventListener
    {

        @Override
        public void processEvent(Event event) {
            Source source = (Source) event.properties.get("source");

            final boolean canHandle = canHandle(source);
            // Both tokens are set and cleared together, so either one being -1 means the resume
            // and interrupt listeners are not registered. Checking this first keeps repeated
            // Widevine sources from registering the listeners twice.
            final boolean active = onWillResumeContentToken != -1 &&
                    onWillInterruptContentToken != -1;
            if (canHandle && !active) {
                Log.v(TAG, "Enabling WidevinePlugin listeners");
                onWillResumeContentToken = eventEmitter
                       .on("willResumeContent", onWillResumeContentListener);
                onWillInterruptContentToken = eventEmitter
                        .on("willInterruptContent", onWillInterruptContentListener);
            } else if (!canHandle && active) {
                Log.v(TAG, "Disabling WidevinePlugin listeners");
                // The listeners are removed by their tokens only when the new source is not
                // handled by this plugin. Resetting both tokens to -1 lets the next Widevine
                // source register them again.
                eventEmitter.off("willResumeContent", onWillResumeContentToken);
                eventEmitter.off("willInterruptContent", onWillInterruptContentToken);
                onWillResumeContentToken = -1;
                onWillInterruptContentToken = -1;
            }
        }

    }

    private class OnWillResumeContentListener implements EventListener {

        @Override
        public void processEvent(Event event) {

            Log.v(TAG, "OnWillResumeContentListener");

            // Default resume handling is cancelled; this listener resizes the surface itself and
            // re-emits any deferred event.
            event.preventDefault();

            // Adjust surface size based on the size of its parent view.
            ViewGroup.LayoutParams surfaceLp = mVideoView.getSurfaceView().getLayoutParams();
            ViewGroup.LayoutParams videoViewLp = mVideoView.getLayoutParams();
            // The video view's width and height are copied as they are, so MATCH_PARENT or
            // WRAP_CONTENT carry over as those constants rather than pixel sizes. This undoes the
            // zero size set on interrupt.
            surfaceLp.width = videoViewLp.width;
            surfaceLp.height = videoViewLp.height;
            mVideoView.getSurfaceView().setLayoutParams(surfaceLp);
            // The surface is invalidated so it redraws at the new size.
            mVideoView.getSurfaceView().invalidate();

            // Check if this resuming playback is caused by an 'original' event.
            Event originalEvent = (Event) event.properties.get("original");

            // If 'original' exists, re-emit it.
            Log.v(TAG, "OnWillResumeContentListener: originalEvent = " + originalEvent);
            // A resume caused by another event re-emits that event with its original type and
            // properties. A resume with no "original" only resizes the surface.
            if (originalEvent != null) {
                eventEmitter.emit(originalEvent.getType(), originalEvent.properties);
            }

        }
    }

    private class OnWillInterruptContentListener implements EventListener {

        @Override
        public void processEvent(Event event) {

            Log.v(TAG, "OnWillInterruptContentListener");

            // Default interrupt handling is cancelled; playback is stopped here and the surface is
            // shrunk instead.
            event.preventDefault();

            // Stop the video view.
            mVideoView.stopPlayback();

            // Hide the surface by setting it's size to 0.
            ViewGroup.LayoutParams surfaceLp = mVideoView.getSurfaceView().getLayoutParams();
            // A 0 by 0 size hides the surface while content is interrupted. The next
            // willResumeContent restores it from the video view's size.
            surfaceLp.width = 0;
            surfaceLp.height = 0;
            mVideoView.getSurfaceView().setLayoutParams(surfaceLp);
            mVideoView.getSurfaceView().invalidate();

        }
    }

    /**
     * Gets the Widevine DrmManagerClient controlled by this plugin.
     *
     * @return The DrmManagerClient used by this plugin.
     */
    @Override
    public DrmManagerClient getDrmManagerClient() {
        return mDrmManagerClient;
    }

    /**
     * Sets an {@link OnErrorListener} on the {@link DrmManagerClient}.
     *
     * @param errorListener The error listener to be attached.
     */
    @Override
    public void setOnErrorListener(OnErrorListener errorListener) {
        // This replaces the plugin's own error listener, so the type* error events are no longer
        // emitted.
        mDrmManagerClient.setOnErrorListener(errorListener);
    }

    /**
     * Sets an {@link OnEventListener} on the {@link DrmManagerClient}.
     *
     * @param eventListener The event listener to be attached.
     */
    @Override
    public void setOnEventListener(OnEventListener eventListener) {
        // This replaces the plugin's own event listener, so typeAllRightsRemoved and
        // typeDrmInfoProcessed are no longer emitted.
        mDrmManagerClient.setOnEventListener(eventListener);
    }

    /**
     * Sets an {@link OnInfoListener} on the {@link DrmManagerClient}.
     *
     * @param infoListener The info listener to be attached.
     */
    @Override
    public void setOnInfoListener(OnInfoListener infoListener) {
        // This replaces the plugin's own info listener, so the type* info events are no longer
        // emitted.
        mDrmManagerClient.setOnInfoListener(infoListener);
    }

}
