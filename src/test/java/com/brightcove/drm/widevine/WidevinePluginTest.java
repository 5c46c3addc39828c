package com.brightcove.drm.widevine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brightcove.drm.DrmPlugin.LicenseResolution;
import com.brightcove.drm.DrmPlugin.LicenseType;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.media.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WidevinePluginTest {

    /**
     * Neither this nor OTHER_WIDEVINE is typed WVM. canHandleWidevineSources shows that both are
     * still accepted, one with a widevine scheme and one with a .wvm ending, while MP4 is refused.
     */
    private static final Source WIDEVINE = new Source("widevine://cdn.test/movie", DeliveryType.UNKNOWN);
    private static final Source OTHER_WIDEVINE = new Source("http://cdn.test/show.wvm", DeliveryType.UNKNOWN);
    private static final Source MP4 = new Source("http://cdn.test/clip.mp4", DeliveryType.MP4);

    /**
     * Copy-on-write, so events(type) can iterate while agent callbacks append from other threads
     * without a ConcurrentModificationException.
     */
    private final List<Event> events = new CopyOnWriteArrayList<Event>();
    private BrightcoveVideoView videoView;
    private EventEmitter emitter;
    private WidevinePlugin plugin;

    @Before
    public void setUp() throws Exception {
        videoView = new BrightcoveVideoView(RuntimeEnvironment.getApplication());
        // The size that willResumeContentRestoresTheSurface expects the surface to get back.
        videoView.setLayoutParams(new FrameLayout.LayoutParams(640, 360));
        emitter = videoView.getEventEmitter();
        // registerPlugin and play are recorded alongside every WidevineEventType name read by
        // reflection. All listeners must exist before the plug-in is built below, because its
        // constructor emits registerPlugin.
        List<String> names = new ArrayList<String>(Arrays.asList("registerPlugin", "play"));
        for (Field field : WidevineEventType.class.getFields()) {
            names.add((String) field.get(null));
        }
        for (String name : names) {
            emitter.on(name, new EventListener() {
                @Override
                public void processEvent(Event event) {
                    events.add(event);
                }
            });
        }
        plugin = new WidevinePlugin(RuntimeEnvironment.getApplication(), videoView,
                "https://drm.test/wv", "device-1", "portal-1");
    }

    @After
    public void tearDown() {
        plugin.release();
    }

    /**
     * A fresh list of the recorded events of that type, in arrival order; it is empty when there
     * are none.
     */
    private List<Event> events(String type) {
        List<Event> ofType = new ArrayList<Event>();
        for (Event event : events) {
            if (event.getType().equals(type)) {
                ofType.add(event);
            }
        }
        return ofType;
    }

    /**
     * Polls every 20 ms for up to 100 rounds, about 2 s, then fails with no and the type. It
     * returns the oldest match, which may predate the current step unless events was cleared.
     */
    private Event await(String type) throws InterruptedException {
        for (int i = 0; i < 100 && events(type).isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertFalse("no " + type, events(type).isEmpty());
        return events(type).get(0);
    }

    /**
     * Waits for both events an acquisition produces, then clears events so the next await sees
     * only new ones. Without the clear, a second acquire would find the first one's
     * TYPE_RIGHTS_INSTALLED and return at once.
     */
    private void acquire(Source source) throws Exception {
        assertEquals(DrmManagerClient.ERROR_NONE, (int) plugin.acquireRights(source).get());
        await(WidevineEventType.TYPE_RIGHTS_INSTALLED);
        await(WidevineEventType.TYPE_DRM_INFO_PROCESSED);
        events.clear();
    }

    private int status(Source source) throws Exception {
        return plugin.checkRightsStatus(source).get();
    }

    private void select(Video video, EventListener response) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("video", video);
        emitter.request("selectSource", properties, response);
    }

    private void setSource(Source source) {
        emitter.emit("didSetSource", Collections.<String, Object>singletonMap("source", source));
    }

    private static Map<String, Object> original(Event event) {
        return Collections.<String, Object>singletonMap("original", event);
    }

    @Test
    public void constructorPlugsIntoThePlayer() {
        // registerPlugin is emitted from the constructor and was recorded only because setUp added
        // its listener first.
        assertEquals("widevine", events("registerPlugin").get(0).properties.get("pluginName"));
        assertNotNull(plugin.getDrmManagerClient());
    }

    @Test
    public void registerReturnsTheAgentsDrmInfo() throws Exception {
        DrmInfo info = plugin.register().get();
        // The agent's DrmInfo carries PORTAL under WVPortalKey; with an empty portal, register
        // yields null rather than throwing.
        assertEquals("portal-1", info.get("WVPortalKey"));
        WidevinePlugin noPortal = new WidevinePlugin(RuntimeEnvironment.getApplication(), videoView,
                "https://drm.test/wv", "device-1", "");
        assertNull(noPortal.register().get());
        noPortal.release();
    }

    @Test
    public void canHandleWidevineSources() {
        // A WVM delivery type is enough even with a null URL, while an MP4 type with a null URL is
        // refused, so a missing URL causes no failure.
        assertTrue(plugin.canHandle(new Source("http://cdn.test/a", DeliveryType.WVM)));
        assertTrue(plugin.canHandle(new Source(null, DeliveryType.WVM)));
        assertTrue(plugin.canHandle(WIDEVINE));
        assertTrue(plugin.canHandle(OTHER_WIDEVINE));
        assertFalse(plugin.canHandle(MP4));
        assertFalse(plugin.canHandle(new Source(null, DeliveryType.MP4)));
    }

    @Test
    public void acquireRightsInstallsALicence() throws Exception {
        assertEquals(DrmManagerClient.ERROR_NONE, (int) plugin.acquireRights(WIDEVINE).get());
        await(WidevineEventType.TYPE_RIGHTS_INSTALLED);
        assertEquals(DrmStore.RightsStatus.RIGHTS_VALID, status(WIDEVINE));

        WidevinePlugin noServer = new WidevinePlugin(RuntimeEnvironment.getApplication(), videoView,
                "", "device-1", "portal-1");
        // With an empty server URL the task ends with ERROR_UNKNOWN rather than throwing.
        assertEquals(DrmManagerClient.ERROR_UNKNOWN, (int) noServer.acquireRights(MP4).get());
        noServer.release();
    }

    @Test
    public void checkRightsStatusFollowsAcquisition() throws Exception {
        // Rights are kept per source: acquiring WIDEVINE leaves OTHER_WIDEVINE not acquired, and
        // PLAY gives the same answer as the default check.
        assertEquals(DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED, status(WIDEVINE));
        acquire(WIDEVINE);
        assertEquals(DrmStore.RightsStatus.RIGHTS_VALID,
                (int) plugin.checkRightsStatus(WIDEVINE, DrmStore.Action.PLAY).get());
        assertEquals(DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED, status(OTHER_WIDEVINE));
    }

    @Test
    public void removeRightsDropsOneSource() throws Exception {
        acquire(WIDEVINE);
        acquire(OTHER_WIDEVINE);
        // Removal affects only the named source. A second removal of the same source, made after
        // TYPE_RIGHTS_REMOVED, reports ERROR_UNKNOWN.
        assertEquals(DrmManagerClient.ERROR_NONE, (int) plugin.removeRights(WIDEVINE).get());
        assertEquals(DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED, status(WIDEVINE));
        assertEquals(DrmStore.RightsStatus.RIGHTS_VALID, status(OTHER_WIDEVINE));
        await(WidevineEventType.TYPE_RIGHTS_REMOVED);
        assertEquals(DrmManagerClient.ERROR_UNKNOWN, (int) plugin.removeRights(WIDEVINE).get());
    }

    @Test
    public void removeAllRightsDropsEverySource() throws Exception {
        acquire(WIDEVINE);
        acquire(OTHER_WIDEVINE);
        // One call clears both sources; the status checks wait for TYPE_ALL_RIGHTS_REMOVED first.
        assertEquals(DrmManagerClient.ERROR_NONE, (int) plugin.removeAllRights().get());
        await(WidevineEventType.TYPE_ALL_RIGHTS_REMOVED);
        assertEquals(DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED, status(WIDEVINE));
        assertEquals(DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED, status(OTHER_WIDEVINE));
    }

    @Test
    public void constraintsGiveTheLicence() throws Exception {
        // Seconds since the epoch, taken before acquiring, so the licence start must fall between
        // this and a later reading; e.g. a reading of 1000 allows starts from 1000 up to the
        // current second.
        long before = System.currentTimeMillis() / 1000;
        acquire(WIDEVINE);
        ContentValues constraints = plugin.getConstraints(WIDEVINE);
        int start = plugin.getLicenseStartTime(constraints);
        assertTrue(start >= before && start <= System.currentTimeMillis() / 1000);
        assertEquals(start + 86400, plugin.getLicenseExpiryTime(constraints));
        assertEquals(86400, plugin.getLicenseAvailableTime(constraints));
        assertEquals(LicenseType.STREAMING, plugin.getLicenseType(constraints));
        assertEquals(LicenseResolution.HD, plugin.getLicenseResolution(constraints));
        assertEquals("", plugin.getLastError(constraints));
        // Asking for PLAY returns constraints equal to those of the default call.
        assertEquals(constraints, plugin.getConstraints(WIDEVINE, DrmStore.Action.PLAY));

        // A source without rights still gives constraints. They read as -1 times, UNKNOWN type and
        // resolution, and a non-empty last error.
        ContentValues none = plugin.getConstraints(OTHER_WIDEVINE);
        assertEquals(-1, plugin.getLicenseStartTime(none));
        assertEquals(-1, plugin.getLicenseExpiryTime(none));
        assertEquals(-1, plugin.getLicenseAvailableTime(none));
        assertEquals(LicenseType.UNKNOWN, plugin.getLicenseType(none));
        assertEquals(LicenseResolution.UNKNOWN, plugin.getLicenseResolution(none));
        assertFalse(plugin.getLastError(none).isEmpty());
    }

    @Test
    public void licenceTypeAndResolutionMappings() {
        // Expected results indexed by the stored value, 0 to 4: type 1 is STREAMING, 2 OFFLINE and
        // 3 EITHER; resolution 1 is SD and 2 is HD. Everything else, including 0 and the
        // out-of-range 4, maps to UNKNOWN, e.g. value 3 gives EITHER with resolution UNKNOWN.
        LicenseType[] types = {LicenseType.UNKNOWN, LicenseType.STREAMING, LicenseType.OFFLINE,
                LicenseType.EITHER, LicenseType.UNKNOWN};
        LicenseResolution[] resolutions = {LicenseResolution.UNKNOWN, LicenseResolution.SD,
                LicenseResolution.HD, LicenseResolution.UNKNOWN, LicenseResolution.UNKNOWN};
        for (int value = 0; value < types.length; value++) {
            ContentValues constraints = new ContentValues();
            constraints.put(WidevinePlugin.ConstraintsColumns.LICENSE_TYPE, value);
            constraints.put(WidevinePlugin.ConstraintsColumns.LICENSE_RESOLUTION, value);
            assertEquals(types[value], plugin.getLicenseType(constraints));
            assertEquals(resolutions[value], plugin.getLicenseResolution(constraints));
        }
    }

    @Test
    public void agentEventsBecomePlayerEvents() throws Exception {
        // Every agent event type paired with the player event name it must become; insertion order
        // fixes the order in which they are fed in.
        Map<Integer, String> expected = new LinkedHashMap<Integer, String>();
        expected.put(DrmInfoEvent.TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT, "typeAlreadyRegisteredByAnotherAccount");
        expected.put(DrmInfoEvent.TYPE_REMOVE_RIGHTS, "typeRemoveRights");
        expected.put(DrmInfoEvent.TYPE_RIGHTS_INSTALLED, "typeRightsInstalled");
        expected.put(DrmInfoEvent.TYPE_WAIT_FOR_RIGHTS, "typeWaitForRights");
        expected.put(DrmInfoEvent.TYPE_ACCOUNT_ALREADY_REGISTERED, "typeAccountAlreadyRegistered");
        expected.put(DrmInfoEvent.TYPE_RIGHTS_REMOVED, "typeRightsRemoved");
        expected.put(DrmEvent.TYPE_ALL_RIGHTS_REMOVED, "typeAllRightsRemoved");
        expected.put(DrmEvent.TYPE_DRM_INFO_PROCESSED, "typeDrmInfoProcessed");
        expected.put(DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED, "typeRightsNotInstalled");
        expected.put(DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED, "typeRightsRenewalNotAllowed");
        expected.put(DrmErrorEvent.TYPE_NOT_SUPPORTED, "typeNotSupported");
        expected.put(DrmErrorEvent.TYPE_OUT_OF_MEMORY, "typeOutOfMemory");
        expected.put(DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION, "typeNoInternetConnection");
        expected.put(DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED, "typeProcessDrmInfoFailed");
        expected.put(DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED, "typeRemoveAllRightsFailed");
        expected.put(DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED, "typeAcquireDrmInfoFailed");
        DrmManagerClient client = plugin.getDrmManagerClient();
        for (Map.Entry<Integer, String> entry : expected.entrySet()) {
            events.clear();
            int type = entry.getKey();
            DrmEvent event;
            // Routes each type to the callback the agent would use, relying on the platform's
            // ranges. Error types start at TYPE_RIGHTS_NOT_INSTALLED, DrmEvent types start at
            // TYPE_ALL_RIGHTS_REMOVED, and DrmInfoEvent types lie below both; e.g.
            // TYPE_DRM_INFO_PROCESSED reaches onEvent.
            if (type >= DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED) {
                event = new DrmErrorEvent(0, type, "m");
                plugin.onError(client, (DrmErrorEvent) event);
            } else if (type >= DrmEvent.TYPE_ALL_RIGHTS_REMOVED) {
                event = new DrmInfoEvent(0, type, "m");
                plugin.onEvent(client, event);
            } else {
                event = new DrmInfoEvent(0, type, "m");
                plugin.onInfo(client, (DrmInfoEvent) event);
            }
            // Exactly one player event per agent event, named from the table and carrying the very
            // same DrmEvent under DRM_EVENT.
            assertEquals(1, events.size());
            assertEquals(entry.getValue(), events.get(0).getType());
            assertSame(event, events.get(0).properties.get(WidevinePlugin.DRM_EVENT));
        }

        events.clear();
        // An unknown type through onEvent and a DrmEvent type through onInfo both emit nothing, so
        // each callback translates only its own types. The empty anonymous subclass is needed
        // because DrmEvent's constructor is protected.
        plugin.onEvent(client, new DrmEvent(0, 99, "m") { });
        plugin.onInfo(client, new DrmInfoEvent(0, DrmEvent.TYPE_ALL_RIGHTS_REMOVED, "m"));
        assertTrue(events.isEmpty());

        // The agent's own failure reaches the player through the plug-in's error listener.
        client.processDrmInfo(plugin.register().get());
        // events was cleared after the fed-in errors, so the match found here can only come from
        // the agent itself.
        assertTrue(await("typeProcessDrmInfoFailed").properties.get(WidevinePlugin.DRM_EVENT)
                instanceof DrmErrorEvent);
    }

    @Test
    public void replacedListenersTakeTheAgentsEvents() throws Exception {
        // The app's own listeners record each type the agent reports to them.
        final List<Integer> received = new CopyOnWriteArrayList<Integer>();
        plugin.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
            @Override
            public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
                received.add(event.getType());
            }
        });
        plugin.setOnEventListener(new DrmManagerClient.OnEventListener() {
            @Override
            public void onEvent(DrmManagerClient client, DrmEvent event) {
                received.add(event.getType());
            }
        });
        plugin.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
            @Override
            public void onError(DrmManagerClient client, DrmErrorEvent event) {
                received.add(event.getType());
            }
        });
        // Cleared so that the final check covers only what happens after the replacement.
        events.clear();
        plugin.acquireRights(WIDEVINE).get();
        // Feeding the registration DrmInfo back makes the agent report
        // TYPE_PROCESS_DRM_INFO_FAILED, the third type awaited.
        plugin.getDrmManagerClient().processDrmInfo(plugin.register().get());
        // Waits up to 100 × 20 ms = 2 s for the three types.
        for (int i = 0; i < 100 && received.size() < 3; i++) {
            Thread.sleep(20);
        }
        assertTrue(received.containsAll(Arrays.asList(DrmInfoEvent.TYPE_RIGHTS_INSTALLED,
                DrmEvent.TYPE_DRM_INFO_PROCESSED, DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED)));
        // None of the agent's events reach the player once its listeners are replaced.
        assertTrue(events.isEmpty());
    }

    @Test
    public void selectSourcePicksTheFirstWidevineSource() throws Exception {
        Map<DeliveryType, SourceCollection> collections = new LinkedHashMap<DeliveryType, SourceCollection>();
        // A null collection and a null source in the MP4 list are passed over without error, and
        // the first source of the WVM collection becomes the answer.
        collections.put(DeliveryType.UNKNOWN, null);
        collections.put(DeliveryType.MP4, new SourceCollection(Arrays.asList(null, MP4)));
        collections.put(DeliveryType.WVM, new SourceCollection(Arrays.asList(WIDEVINE, OTHER_WIDEVINE)));
        final List<Event> responses = new ArrayList<Event>();
        EventListener response = new EventListener() {
            @Override
            public void processEvent(Event event) {
                responses.add(event);
            }
        };
        select(new Video(collections), response);
        assertEquals(1, responses.size());
        assertSame(WIDEVINE, responses.get(0).properties.get("source"));
        // The answer comes back during request, marked prevented, and the chosen source gets its
        // rights acquired without a separate call.
        assertTrue(responses.get(0).isPrevented());
        await(WidevineEventType.TYPE_RIGHTS_INSTALLED);
        assertEquals(DrmStore.RightsStatus.RIGHTS_VALID, status(WIDEVINE));

        // Without any Widevine source no response is given, so the count stays at one.
        collections.remove(DeliveryType.WVM);
        select(new Video(collections), response);
        assertEquals(1, responses.size());
    }

    @Test
    public void didSetSourceRegistersTheContentListenersOnce() {
        // Records a play event to hand back as original later.
        emitter.emit("play", null);
        Event play = events("play").get(0);
        events.clear();
        // Two Widevine sources in a row, then one resume, emit play again only once; if
        // didSetSource had added the content listeners a second time, the count would be two.
        setSource(WIDEVINE);
        setSource(OTHER_WIDEVINE);
        emitter.emit("willResumeContent", original(play));
        assertEquals(1, events("play").size());

        // After an MP4 source is set, interrupt and resume change nothing: no play is emitted
        // again and the view keeps playing.
        setSource(MP4);
        emitter.emit("willInterruptContent", null);
        emitter.emit("willResumeContent", original(play));
        assertEquals(1, events("play").size());
        assertTrue(videoView.isPlaying());

        // Setting a Widevine source again brings the resume handling back.
        setSource(WIDEVINE);
        emitter.emit("willResumeContent", original(play));
        assertEquals(2, events("play").size());
    }

    @Test
    public void willInterruptContentStopsAndHidesTheSurface() {
        // With a Widevine source set, an interrupt stops playback and shrinks the surface to 0x0.
        setSource(WIDEVINE);
        emitter.emit("play", null);
        emitter.emit("willInterruptContent", null);
        assertFalse(videoView.isPlaying());
        ViewGroup.LayoutParams lp = videoView.getSurfaceView().getLayoutParams();
        assertEquals(0, lp.width);
        assertEquals(0, lp.height);
    }

    @Test
    public void willResumeContentRestoresTheSurface() {
        setSource(WIDEVINE);
        emitter.emit("play", null);
        Event play = events("play").get(0);
        emitter.emit("willInterruptContent", null);
        // Resuming without an original restores the 640x360 surface but neither emits play again
        // nor restarts playback; with the original, both happen.
        emitter.emit("willResumeContent", null);
        ViewGroup.LayoutParams lp = videoView.getSurfaceView().getLayoutParams();
        assertEquals(640, lp.width);
        assertEquals(360, lp.height);
        assertEquals(1, events("play").size());
        assertFalse(videoView.isPlaying());

        emitter.emit("willResumeContent", original(play));
        assertEquals(2, events("play").size());
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void releaseReleasesTheClient() throws Exception {
        // After release the tasks report ERROR_UNKNOWN instead of throwing; tearDown then calls
        // release a second time.
        plugin.release();
        assertEquals(DrmManagerClient.ERROR_UNKNOWN, (int) plugin.removeAllRights().get());
    }

    @Test
    public void tasksTakeExactlyOneSource() {
        DrmManagerClient client = plugin.getDrmManagerClient();
        List<Callable<?>> calls = new ArrayList<Callable<?>>();
        // Zero sources and two sources must each make every task's doInBackground throw
        // IllegalArgumentException; the method is called directly, on this thread.
        for (final Source[] sources : new Source[][] {{}, {WIDEVINE, MP4}}) {
            calls.add(() -> new AcquireRightsTask(client, "s", "d", "p").doInBackground(sources));
            calls.add(() -> new CheckRightsStatusTask(client).doInBackground(sources));
            calls.add(() -> new RemoveRightsTask(client).doInBackground(sources));
        }
        for (Callable<?> call : calls) {
            try {
                call.call();
                // fail throws an AssertionError, which is not an Exception, so it escapes the
                // catch and fails the test when no exception came.
                fail();
            } catch (Exception e) {
                assertTrue(e instanceof IllegalArgumentException);
            }
        }
    }
}
