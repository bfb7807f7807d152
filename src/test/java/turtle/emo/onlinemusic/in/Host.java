/*
 * Runs the app's screen and its services under Robolectric and gives the tests a way to drive them
 * and read the screen back. The constructor clears leftover statics, routes AsyncTasks to one
 * counted background thread, and creates both services so their binders can be registered for the
 * bind intents. start or launch builds the screen. settle then repeats rounds until nothing moves:
 * each round idles the main looper, hands started-service intents to deliver, drains each
 * IntentService worker, and lets stopSelfStopped destroy services that stopped themselves. Build a
 * new Host before anything else in a test, and call start or launch before the view helpers.
 */
package turtle.emo.onlinemusic.in;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, and no more: it creates the services the app
 * starts or binds and delivers their intents, hands bound clients the real binders, and gives
 * MediaPlayer media info in place of an audio device.
 */
final class Host {
    /**
     * Every track the stand-in device plays lasts this long, in milliseconds.
     */
    static final int TRACK_MILLIS = 10000;

    /**
     * The one application context used for every intent, every bind registration and every file
     * path here.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one live controller per service class. Removing an entry is how a service counts as
     * destroyed, and the next service() call for that class builds and creates a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The id of the latest startCommand for each class. stopSelfStopped compares stopSelf(id)
     * against it.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter shared by all services. It is raised before each delivery and never reset, so
     * the first start gets 1 and ids stay unique even after a service is destroyed and rebuilt.
     */
    private int startId;
    /**
     * Worker threads of IntentServices destroyed during a job: Android lets that job finish.
     */
    private final java.util.List<Thread> stoppedWorkers = new ArrayList<>();
    /**
     * AsyncTasks run one at a time on a thread of their own, as AsyncTask's default executor runs
     * them; the host counts those not yet done.
     */
    private final java.util.concurrent.ExecutorService taskThread = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * The count goes up when a task is submitted and down in a finally block. A task that throws
     * therefore still counts as done, and a queued task that has not started already keeps settle
     * busy.
     */
    private final java.util.concurrent.atomic.AtomicInteger tasksRunning = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Set by start. finish sets it to null but leaves activity pointing at the destroyed screen.
     */
    ActivityController<Audio533259> controller;
    Audio533259 activity;
    /**
     * Sees each started service's intent before it is delivered.
     */
    java.util.function.Consumer<Intent> beforeDelivery = intent -> { };

    /**
     * The order matters: statics are cleared first, so the services that bindable creates at the
     * end see empty statics when their onCreate runs.
     */
    Host() {
        // Each test is a new process: the statics that Robolectric doesn't reset start empty.
        clearStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        clearStatic(Audio533259_PlaylistManager.class, "currentPlaylist");
        clearStatic(AudioCacheService.class, "cacheMaps");
        clearStatic(AudioService.class, "instance");
        clearStatic(AudioService.class, "waitingPlay");
        // Every AsyncTask the app runs goes through this executor for the life of the test. The
        // counter is raised before the task is queued, so no gap exists where settle could see
        // zero while a task waits.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksRunning.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasksRunning.decrementAndGet();
                }
            });
        });
        // Every data source gets the same duration and no errors. A test can install its own
        // provider after construction, as the error test in PlaybackTest does.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AudioService is registered for two actions, and both resolve to the same binder
        // instance.
        bindable(AudioService.class, "turtle.emo.onlinemusic.in.audio.action.START");
        bindable(AudioService.class, "turtle.emo.onlinemusic.in.audio.action.PLAY");
        bindable(AudioCacheService.class, "turtle.emo.onlinemusic.in.AudioCache.action.START");
    }

    /**
     * A null target makes setField write a static field.
     */
    private static void clearStatic(Class<?> cls, String name) {
        setField(cls, null, name, null);
    }

    /**
     * Builds and creates the service on first use, then reuses it until stop or stopSelfStopped
     * removes it. stopSelfId is set to NO_ID so that, unless the service calls stopSelf(id) and
     * records an id, stopSelfStopped treats a stop as a plain stopSelf().
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            setField(org.robolectric.shadows.ShadowService.class, shadowOf(controller.get()), "stopSelfId", NO_ID);
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /**
     * Destroys the service, as Android does once its last client is gone.
     */
    void stop(Class<? extends Service> cls) {
        // The service must be live: with no entry for cls, remove returns null and destroy fails.
        services.remove(cls).destroy();
    }

    /**
     * A bindService call whose intent matches this action and component gets the live instance's
     * own onBind result. Calling service(cls) here creates the service at once.
     */
    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    Audio533259 launch() {
        return launch(new Intent(app, Audio533259.class));
    }

    /**
     * Closes the screen, as leaving it does, and lets what that starts finish.
     */
    void finish() {
        // Teardown runs in the order leaving a screen does. The closing settle lets work posted
        // from onPause, onStop and onDestroy run, including any service starts it makes.
        controller.pause().stop().destroy();
        controller = null;
        settle();
    }

    /**
     * Unlike start, this runs everything the screen posted or started before returning.
     */
    Audio533259 launch(Intent intent) {
        start(intent);
        settle();
        return activity;
    }

    /**
     * Brings the screen up without letting anything it started run yet.
     */
    Audio533259 start(Intent intent) {
        // setup() takes the screen through create, start and resume. What those callbacks post
        // waits on the paused main looper until settle or pump runs it.
        controller = Robolectric.buildActivity(Audio533259.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Lets the clock run on, a tenth of a second at a time, as the player and the screen see it.
     */
    void advance(long millis) {
        // Each step runs the main looper 100 ms forward, so delayed work fires in time order. A
        // length that is not a multiple of 100 rounds up: 250 gives three steps, 300 ms in all. A
        // settle follows the last step.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        settle();
    }

    /**
     * Saves a playlist, ageMillis ago, as the playlist manager would: the next start loads it.
     * Types are the track types array's names; titles double as descriptions.
     */
    void savePlaylist(long ageMillis, String[] files, String[] titles, String[] types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                "Audio533259/playlist_974153_271569_533259", null);
        // The titles array is passed twice: once as the titles and once as the descriptions.
        Playlist playlist = builder.setTracks(files, titles, titles, types).build();
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            // The playlist is written in the store's own format and then parsed as JSON. This lets
            // timestamp be overwritten, so ageMillis of 3600000 makes the file look one hour old.
            new Playlist.PlaylistStore(playlist).write(new java.io.DataOutputStream(bytes));
            org.json.JSONObject json = new org.json.JSONObject(bytes.toString("UTF-8"));
            json.put("timestamp", System.currentTimeMillis() - ageMillis);
            java.nio.file.Files.write(app.getFileStreamPath("Audio533259_playlist.json").toPath(),
                    json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // Any write or parse failure fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * A context menu choice: group is the action, item the track's index.
     */
    static android.view.MenuItem menuItem(int group, int item) {
        // The item id is the track index and the group id is the action, matching how the screen
        // reads a context choice.
        org.robolectric.fakes.RoboMenuItem menuItem = new org.robolectric.fakes.RoboMenuItem(item);
        menuItem.setGroupId(group);
        return menuItem;
    }

    /**
     * Opens the track menu as a person does, with a long press on the row of the track at index,
     * and returns the titles of its entries and the list that shows them.
     */
    private android.widget.ListView openTrackMenu(int index, java.util.List<String> titles) {
        // Lays out the list first; without a layout the RecyclerView has no child rows to press.
        rows();
        list().getChildAt(index).performLongClick();
        // The long press must have shown an AlertDialog, and its list entries are read back as
        // MenuItems.
        android.widget.ListView entries =
                ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(String.valueOf(((android.view.MenuItem) entries.getItemAtPosition(i)).getTitle()));
        }
        return entries;
    }

    /**
     * The titles of the entries that the track menu of the row at index offers; it closes again.
     */
    java.util.List<String> trackMenu(int index) {
        java.util.List<String> titles = new ArrayList<>();
        openTrackMenu(index, titles);
        // Closes the dialog so the next long press opens a fresh one.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    /**
     * Picks the entry titled titleId from the track menu of the row at index; fails when the menu
     * doesn't offer it.
     */
    void pick(int index, int titleId) {
        java.util.List<String> titles = new ArrayList<>();
        android.widget.ListView entries = openTrackMenu(index, titles);
        // The entry is found by its shown text in the current resources, not by id.
        int position = titles.indexOf(activity.getString(titleId));
        if (position < 0) {
            throw new AssertionError(activity.getString(titleId) + " is not in " + titles);
        }
        // The click is made with a null view and does not settle; callers settle afterwards.
        entries.performItemClick(null, position, 0);
    }

    /**
     * Taps the row of the track at index.
     */
    void tapRow(int index) {
        // Lays out the list first so the row at index exists to click.
        rows();
        list().getChildAt(index).performClick();
        settle();
    }

    /**
     * Delivers the started services' intents, as Android would, and runs the main thread until
     * nothing more happens, background threads included.
     */
    void settle() {
        // Returns after six quiet rounds in a row, which is at least 150 ms of sleeping. After 15
        // seconds it returns without failing, even if work is still going on.
        int quiet = 0;
        long deadline = System.currentTimeMillis() + 15000;
        while (quiet < 6 && System.currentTimeMillis() < deadline) {
            // Busyness is read before idling. A round that found queued main-thread work is not
            // quiet even though idle() empties the queue.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Delivering can start further services, so the queue is read until it is empty.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
                busy = true;
            }
            // Loops over a copy because deliver and stopSelfStopped can add or remove entries.
            for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
                if (service.get() instanceof android.app.IntentService) {
                    // Waits for the service's worker thread to finish what it was handed.
                    shadowOf(workerLooper((android.app.IntentService) service.get())).idle();
                }
            }
            // Checked after the worker loopers drain, because the jobs they just ran may have
            // called stopSelf.
            stopSelfStopped();
            // The worker of a destroyed service still counts as work until its thread ends.
            stoppedWorkers.removeIf(worker -> !worker.isAlive());
            busy |= tasksRunning.get() > 0 || !stoppedWorkers.isEmpty();
            quiet = busy ? 0 : quiet + 1;
            // Gives the AsyncTask thread and the worker threads time to run between rounds.
            sleep(25);
        }
    }

    /**
     * One round: runs the main thread and delivers the started services' intents, without
     * waiting for their worker threads.
     */
    void pump() {
        // Unlike settle, this runs a single round with no quiet check. It does not drain
        // IntentService loopers, wait for AsyncTasks or apply stopSelf.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            deliver(started);
        }
        sleep(25);
    }

    /**
     * From now on the cache service can't be bound, as before it is up.
     */
    void cacheUnbindable() {
        // Robolectric then refuses bindService for this component from here on.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    /**
     * Settles until the condition holds, for at most ten seconds.
     */
    void until(BooleanSupplier condition) {
        // The condition is checked only between settles. One settle can take up to 15 seconds, so
        // the deadline is only checked once each settle returns.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            settle();
        }
    }

    /**
     * Any failure to resolve the target class fails the test.
     */
    private void deliver(Intent intent) {
        // Robolectric records a bind as a start too; Android only binds.
        if (intent.getAction() != null && intent.getAction().endsWith(".action.START")) {
            return;
        }
        beforeDelivery.accept(intent);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(cls);
            // The id is raised before the call, so the first start of the test gets 1.
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
            lastStartIds.put(cls, startId);
            // Checking right after each delivery judges a stopSelf(id) against the newest id. For
            // example, with ids 1 and 2 both delivered, a later stopSelf(1) no longer matches 2
            // and the service survives.
            stopSelfStopped();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Android destroys an IntentService that stops itself: at once on stopSelf(), and on
     * stopSelf(id) once id is its latest start. Its worker's looper quits: the job it runs
     * finishes, and what was queued there is dropped. Robolectric only records the call.
     */
    private void stopSelfStopped() {
        // Loops over a copy because entries are removed inside the loop.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            Service service = entry.getValue().get();
            org.robolectric.shadows.ShadowService shadow = shadowOf(service);
            if (service instanceof android.app.IntentService && shadow.isStoppedBySelf()) {
                int id = shadow.getStopSelfId();
                // Clears what the shadow recorded, so the same stop is not acted on again in a
                // later round.
                setField(org.robolectric.shadows.ShadowService.class, shadow, "selfStopped", false);
                setField(org.robolectric.shadows.ShadowService.class, shadow, "stopSelfId", NO_ID);
                // NO_ID means a plain stopSelf(). Otherwise only the newest id destroys: with last
                // start 3, stopSelf(2) is ignored and stopSelf(3) destroys.
                if (id == NO_ID || id == lastStartIds.get(entry.getKey())) {
                    // The worker thread is saved before destroy so settle can keep waiting for it.
                    stoppedWorkers.add(workerLooper((android.app.IntentService) service).getThread());
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Start ids begin at 1 and only grow, so this value never matches a real start id.
     */
    private static final int NO_ID = Integer.MIN_VALUE;

    /**
     * Reflection failures become test failures rather than checked exceptions.
     */
    private static void setField(Class<?> cls, Object target, String name, Object value) {
        try {
            java.lang.reflect.Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the private looper that IntentService runs its jobs on.
     */
    private static Looper workerLooper(android.app.IntentService service) {
        try {
            java.lang.reflect.Field field = android.app.IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers higher up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    <T extends View> T view(int id) {
        // The return type is inferred from the caller. A view of another type fails with
        // ClassCastException where the result is used.
        return activity.findViewById(id);
    }

    String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    RecyclerView list() {
        return view(R.id.recycler);
    }

    /**
     * The texts of the track rows on screen.
     */
    String rows() {
        // Measures and lays out at 480 by 4000 pixels so the RecyclerView creates its rows. Only
        // rows that fit that height are read. Every row must be a TextView, and each text ends
        // with a newline.
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return rows.toString();
    }

    /**
     * What the screen shows: the toolbar title, the track rows, the now-playing title, the times,
     * and which of play and pause shows.
     */
    String screen() {
        // Each part ends with a newline. The last line shows "[play]", "[pause]", both or neither,
        // depending on which of the two views is visible.
        return "Title: " + activity.getSupportActionBar().getTitle() + "\n"
                + rows()
                + "Now playing: " + text(R.id.track_title) + "\n"
                + "Time: " + text(R.id.time_current) + " / " + text(R.id.time_total) + "\n"
                + (view(R.id.play).getVisibility() == View.VISIBLE ? "[play]" : "")
                + (view(R.id.pause).getVisibility() == View.VISIBLE ? "[pause]" : "") + "\n";
    }
}
