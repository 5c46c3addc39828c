/*
 * Drives WidevinePlugin end to end from the command line and prints what each call returns. main
 * packs the arguments into a system property and runs Host through JUnitCore, because Robolectric
 * builds the test class itself and passes it no arguments. Host.run then walks numbered steps in a
 * fixed order: register, canHandle with rights, selectSource and didSetSource, rights and
 * constraints, interrupt and resume, removal and acquisition, event counts, replaced agent
 * listeners, and release. Player events named in WidevineEventType are recorded in drmEvents,
 * which waitFor polls because the agent reports them asynchronously. playEvent keeps the first
 * play event for the resume step.
 */
package com.brightcove.drm.example;

import android.content.ContentValues;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brightcove.drm.widevine.WidevineEventType;
import com.brightcove.drm.widevine.WidevinePlugin;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.media.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveVideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

/**
 * The start: plays the host (the player and the app) for WidevinePlugin under Robolectric and calls
 * each of its methods on the command line's input, printing each result.
 * <p>
 * Usage: SERVER DEVICE PORTAL SOURCE..., each SOURCE a URL or URL,DELIVERYTYPE (WVM, MP4, UNKNOWN);
 * a lone - stands for an empty value, as exec:java drops empty arguments.
 * </p>
 */
public class WidevineExample {

    /**
     * Key of the system property through which main hands its newline-joined arguments to
     * Host.run.
     */
    private static final String ARGS = "widevine.example.args";

    public static void main(String[] args) {
        // Only SERVER, DEVICE and PORTAL are required, so a run with no SOURCE still goes through
        // the steps that need none. Fewer than three arguments exit with status 2, which no
        // finished run uses.
        if (args.length < 3) {
            System.err.println("usage: SERVER DEVICE PORTAL SOURCE... (SOURCE: URL or URL,DELIVERYTYPE)");
            System.exit(2);
        }
        for (int i = 0; i < args.length; i++) {
            // Turns each lone - back into an empty value, e.g. the arguments s, -, p become s, an
            // empty DEVICE, and p.
            args[i] = args[i].equals("-") ? "" : args[i];
        }
        // Robolectric's runner creates Host itself, so the arguments cannot reach it directly and
        // travel through the property instead.
        System.setProperty(ARGS, String.join("\n", args));
        // Runs Host's single test on this thread and collects its failures, including exceptions
        // thrown out of run, instead of letting them escape.
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 when run failed and 0 otherwise, so a script can tell a broken run from a
        // successful one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        /**
         * Names indexed by the integer that checkRightsStatus yields; the order follows
         * DrmStore.RightsStatus, whose constants run from RIGHTS_VALID at 0 to RIGHTS_NOT_ACQUIRED
         * at 3.
         */
        private static final String[] RIGHTS = {
                "RIGHTS_VALID", "RIGHTS_INVALID", "RIGHTS_EXPIRED", "RIGHTS_NOT_ACQUIRED"};

        /**
         * Names of every WidevineEventType event the player emitted, in order of arrival. Entries
         * are only ever appended, so waitFor and the step-6 wait compare running totals. The list
         * is synchronized because agent callbacks may emit while the test thread polls it.
         */
        private final List<String> drmEvents = Collections.synchronizedList(new ArrayList<String>());

        /**
         * The first play event seen; step 5 hands it back as original in willResumeContent, and
         * any later play is printed as having come back.
         */
        private Event playEvent;

        @Test
        public void run() throws Exception {
            // The limit -1 keeps trailing empty strings, so a blank last value survives: s, d and
            // an empty PORTAL joined and split again give three values, not two.
            String[] args = System.getProperty(ARGS).split("\n", -1);
            List<Source> sources = new ArrayList<Source>();
            // Everything after the first three arguments is a source; none at all leaves the list
            // empty.
            for (String arg : Arrays.asList(args).subList(3, args.length)) {
                // Splits at the first comma only: a.wvm,wvm gives URL a.wvm and WVM after
                // upper-casing. A bare URL gets UNKNOWN. A type name that DeliveryType lacks makes
                // valueOf throw, which fails the run with exit status 1.
                String[] parts = arg.split(",", 2);
                sources.add(new Source(parts[0], parts.length > 1
                        ? DeliveryType.valueOf(parts[1].toUpperCase()) : DeliveryType.UNKNOWN));
            }

            BrightcoveVideoView videoView = new BrightcoveVideoView(RuntimeEnvironment.getApplication());
            // The size that step 5 expects the surface to return to after willInterruptContent
            // shrinks it.
            videoView.setLayoutParams(new FrameLayout.LayoutParams(640, 360));
            EventEmitter emitter = videoView.getEventEmitter();
            // All listeners go on before the plug-in exists, because its constructor emits
            // registerPlugin; registered later, step 1's line would never print.
            emitter.on("registerPlugin", new EventListener() {
                @Override
                public void processEvent(Event event) {
                    System.out.println("1. registerPlugin: " + event.properties);
                }
            });
            emitter.on("play", new EventListener() {
                @Override
                public void processEvent(Event event) {
                    System.out.println("   play " + (playEvent == null ? "emitted" : "came back"));
                    // Only the first play is kept, so the event later passed as original is the
                    // one this run emitted itself.
                    if (playEvent == null) {
                        playEvent = event;
                    }
                }
            });
            // Each public field of WidevineEventType is read as a static String event name and
            // recorded under that name, so added event types are counted without changes here.
            for (Field field : WidevineEventType.class.getFields()) {
                final String name = (String) field.get(null);
                emitter.on(name, new EventListener() {
                    @Override
                    public void processEvent(Event event) {
                        drmEvents.add(name);
                    }
                });
            }

            // The arguments go in as SERVER, DEVICE and PORTAL, in that order.
            WidevinePlugin plugin = new WidevinePlugin(RuntimeEnvironment.getApplication(), videoView,
                    args[0], args[1], args[2]);

            // register returns a task, and get blocks until it finishes. A null DrmInfo means the
            // plug-in declined to register, as it does for an empty PORTAL.
            DrmInfo info = plugin.register().get();
            if (info == null) {
                System.out.println("1. register: no DrmInfo (registration refused)");
            } else {
                System.out.println("1. register: DrmInfo of type " + info.getInfoType());
                for (Iterator<String> keys = info.keyIterator(); keys.hasNext(); ) {
                    String key = keys.next();
                    System.out.println("   " + key + " = " + info.get(key));
                }
            }

            // Sources are grouped by delivery type into one SourceCollection each; LinkedHashMap
            // keeps the types in the order they were first met on the command line.
            Map<DeliveryType, SourceCollection> collections =
                    new LinkedHashMap<DeliveryType, SourceCollection>();
            for (Source source : sources) {
                boolean handles = plugin.canHandle(source);
                System.out.println("2. canHandle " + source + " = " + handles
                        + (handles ? ", " + rights(plugin.checkRightsStatus(source)) : ""));
                if (!collections.containsKey(source.getDeliveryType())) {
                    collections.put(source.getDeliveryType(), new SourceCollection(new ArrayList<Source>()));
                }
                collections.get(source.getDeliveryType()).getSources().add(source);
            }
            // A one-element array, since the anonymous listener can only capture effectively final
            // locals; it stays null if the plug-in gives no response.
            final Source[] chosen = new Source[1];
            Map<String, Object> request = new HashMap<String, Object>();
            request.put("video", new Video(collections));
            emitter.request("selectSource", request, new EventListener() {
                @Override
                public void processEvent(Event event) {
                    chosen[0] = (Source) event.properties.get("source");
                }
            });
            // Read right after request returns. The plug-in answers during the request call, as
            // the selectSource test also requires, so no waiting is needed.
            Source source = chosen[0];
            System.out.println("3. selectSource: " + (source == null
                    ? "the plug-in did not respond: no Widevine source" : "responded with " + source));
            // With no Widevine choice the first source is set anyway, so step 5 still has a source
            // in place; an empty source list skips didSetSource.
            Source set = source != null ? source : sources.isEmpty() ? null : sources.get(0);
            if (set != null) {
                emitter.emit("didSetSource", Collections.<String, Object>singletonMap("source", set));
                System.out.println("3. didSetSource: " + set);
            }

            if (source != null) {
                // Answering selectSource also starts rights acquisition. The && waits for
                // TYPE_DRM_INFO_PROCESSED only once TYPE_RIGHTS_INSTALLED has arrived, so a
                // missing install costs one 3 s wait, not two.
                boolean installed = waitFor(WidevineEventType.TYPE_RIGHTS_INSTALLED, 1)
                        && waitFor(WidevineEventType.TYPE_DRM_INFO_PROCESSED, 1);
                System.out.println("4. acquisition started by selectSource: "
                        + (installed ? "rights installed" : "no rights installed"));
                System.out.println("4. checkRightsStatus: " + rights(plugin.checkRightsStatus(source)));
                System.out.println("4. checkRightsStatus(PLAY): "
                        + rights(plugin.checkRightsStatus(source, DrmStore.Action.PLAY)));
                // An IllegalArgumentException from the constraint calls is printed, and the run
                // carries on to step 5.
                try {
                    ContentValues constraints = plugin.getConstraints(source);
                    System.out.println("4. getConstraints: " + constraints);
                    System.out.println("4. getConstraints(PLAY): "
                            + plugin.getConstraints(source, DrmStore.Action.PLAY));
                    System.out.println("4. start " + plugin.getLicenseStartTime(constraints)
                            + ", expiry " + plugin.getLicenseExpiryTime(constraints)
                            + ", available " + plugin.getLicenseAvailableTime(constraints)
                            + ", type " + plugin.getLicenseType(constraints)
                            + ", resolution " + plugin.getLicenseResolution(constraints)
                            + ", last error \"" + plugin.getLastError(constraints) + "\"");
                } catch (IllegalArgumentException e) {
                    System.out.println("4. getConstraints: error: " + e.getMessage());
                }
            }

            // Emits play first so that playEvent is set before step 5 needs it as the original.
            emitter.emit("play", null);
            emitter.emit("willInterruptContent", null);
            System.out.println("5. willInterruptContent: " + surface(videoView));
            Map<String, Object> resume = new HashMap<String, Object>();
            // Passing the original play lets the plug-in emit it again, which the play listener
            // reports as came back.
            resume.put("original", playEvent);
            emitter.emit("willResumeContent", resume);
            System.out.println("5. willResumeContent: " + surface(videoView));

            if (source != null) {
                // The status is read straight after removal. The second removal, made once
                // TYPE_RIGHTS_REMOVED has arrived, shows the result for a source that holds no
                // rights.
                System.out.println("6. removeRights: " + result(plugin.removeRights(source))
                        + ", then " + rights(plugin.checkRightsStatus(source)));
                waitFor(WidevineEventType.TYPE_RIGHTS_REMOVED, 1);
                System.out.println("6. removeRights again: " + result(plugin.removeRights(source)));
            }
            for (Source other : sources) {
                // Compared by identity, so only the chosen Source object is skipped; the same URL
                // given twice is still acquired.
                if (other != source && plugin.canHandle(other)) {
                    // drmEvents only grows, so the wait targets one more install than is already
                    // counted: after one earlier install it waits for a total of two.
                    int installed = Collections.frequency(drmEvents, WidevineEventType.TYPE_RIGHTS_INSTALLED);
                    Object status = result(plugin.acquireRights(other));
                    // result may hand back an error String instead of an Integer, so the status is
                    // compared through equals rather than unboxed. Only a successful start is
                    // waited for.
                    if (Integer.valueOf(DrmManagerClient.ERROR_NONE).equals(status)) {
                        waitFor(WidevineEventType.TYPE_RIGHTS_INSTALLED, installed + 1);
                    }
                    System.out.println("6. acquireRights " + other + ": " + status + ", then "
                            + rights(plugin.checkRightsStatus(other)));
                }
            }
            System.out.println("6. removeAllRights: " + result(plugin.removeAllRights()));
            // Waited on so that the counts below include the removal event when it comes.
            waitFor(WidevineEventType.TYPE_ALL_RIGHTS_REMOVED, 1);

            Map<String, Integer> counts = new TreeMap<String, Integer>();
            // Iterating a synchronized list must hold its lock, or a late callback could change it
            // mid-loop; TreeMap prints the names sorted.
            synchronized (drmEvents) {
                for (String name : drmEvents) {
                    counts.put(name, counts.containsKey(name) ? counts.get(name) + 1 : 1);
                }
            }
            System.out.println("7. DRM events: " + (counts.isEmpty() ? "none" : counts));

            // From here on, the app's listeners replace the plug-in's, so agent events land in
            // own.types. The growth of drmEvents shows how many events still reached the player.
            Listeners own = new Listeners();
            plugin.setOnInfoListener(own);
            plugin.setOnEventListener(own);
            plugin.setOnErrorListener(own);
            int before = drmEvents.size();
            if (source != null) {
                // Called without result, so a failing acquisition throws out of run and fails it.
                plugin.acquireRights(source).get();
            }
            System.out.println("8. getDrmManagerClient().removeAllRights(): "
                    + plugin.getDrmManagerClient().removeAllRights());
            // Waits up to 60 × 50 ms = 3 s, stopping early once three event types have arrived
            // after an acquisition, or one when there was no source.
            for (int i = 0; i < 60 && own.types.size() < (source != null ? 3 : 1); i++) {
                Thread.sleep(50);
            }
            // Copied before sorting so the listeners' own list is left as it is; copying a
            // synchronized list takes its lock.
            List<Integer> types = new ArrayList<Integer>(own.types);
            Collections.sort(types);
            System.out.println("8. replaced listeners got types " + types
                    + ", the player " + (drmEvents.size() - before) + " more DRM events");
            // Released last, because tasks report ERROR_UNKNOWN after release, as the plug-in's
            // test shows.
            plugin.release();
            System.out.println("9. released");
        }

        /** The app's own listeners, replacing the plug-in's. */
        private static class Listeners implements DrmManagerClient.OnInfoListener,
                DrmManagerClient.OnEventListener, DrmManagerClient.OnErrorListener {

            /**
             * Synchronized because the agent may call these listeners off the test thread while
             * run polls the size.
             */
            final List<Integer> types = Collections.synchronizedList(new ArrayList<Integer>());

            @Override
            public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
                types.add(event.getType());
            }

            @Override
            public void onEvent(DrmManagerClient client, DrmEvent event) {
                types.add(event.getType());
            }

            @Override
            public void onError(DrmManagerClient client, DrmErrorEvent event) {
                types.add(event.getType());
            }
        }

        /**
         * Polls every 50 ms for up to 60 rounds, about 3 s. count is a running total over the
         * whole run, not new arrivals, so callers pass the number they need in all.
         */
        private boolean waitFor(String name, int count) throws InterruptedException {
            for (int i = 0; i < 60; i++) {
                if (Collections.frequency(drmEvents, name) >= count) {
                    return true;
                }
                Thread.sleep(50);
            }
            return false;
        }

        /**
         * Blocks until the task finishes. A failure inside the task becomes the text error: plus
         * the cause's message, so a failing call is printed instead of ending the run.
         */
        private static Object result(AsyncTask<?, ?, ?> task) throws InterruptedException {
            try {
                return task.get();
            } catch (ExecutionException e) {
                return "error: " + e.getCause().getMessage();
            }
        }

        private static String rights(AsyncTask<Source, Void, Integer> task)
                throws InterruptedException {
            Object status = result(task);
            // Integer statuses become names through RIGHTS, e.g. 3 prints RIGHTS_NOT_ACQUIRED; an
            // error text from result is printed as it is.
            return status instanceof Integer ? RIGHTS[(Integer) status] : status.toString();
        }

        private static String surface(BrightcoveVideoView videoView) {
            ViewGroup.LayoutParams lp = videoView.getSurfaceView().getLayoutParams();
            // Reports the surface's layout size, 0x0 after an interrupt shrinks it, and whether
            // the view is playing.
            return "surface " + lp.width + "x" + lp.height + ", playing " + videoView.isPlaying();
        }
    }
}
