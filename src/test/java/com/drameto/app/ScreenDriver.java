package com.drameto.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs a screen as the system and a user would, under Robolectric: it opens the screen, binds its
 * bindService calls to the real AudioService and AudioCacheService, runs every intent started with
 * startService (a PendingIntent's too) through its service (an IntentService's onHandleIntent, a
 * Service's onStartCommand), and idles the main looper so that local broadcasts arrive. Background
 * tasks (AsyncTask) run at once; their results still reach the screen through the main looper.
 * Every played data source is a track of TRACK_MILLIS.
 */
final class ScreenDriver<A extends Activity> {
    /**
     * A fixed length lets tests reason about elapsed time. For example, elapse(TRACK_MILLIS)
     * covers one whole track.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<A> controller;
    A activity;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    ScreenDriver(Class<A> screen) {
        this(screen, new Intent(Intent.ACTION_MAIN));
    }

    ScreenDriver(Class<A> screen, Intent launch) {
        // The provider is static, so it answers for every MediaPlayer, not only this driver's.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Set before the screen is built, so tasks started while it opens run inline too.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only these actions are wired to the service instance. A bind intent must carry one of
        // them and the service's class.
        bindable(AudioService.class, "com.drameto.app.audio.action.START", "com.drameto.app.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.drameto.app.AudioCache.action.START");
        controller = Robolectric.buildActivity(screen, launch.setClass(app, screen));
    }

    /** bindService(new Intent(action, null, screen, type), ...) connects to the running service. */
    private void bindable(Class<? extends Service> type, String... actions) {
        // Binding and startService share this one instance, so state set through either is seen by
        // both and by running().
        ServiceController<? extends Service> service = service(type.getName());
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // onBind runs here, once per action, when the driver is made rather than when the
            // screen binds.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.get().onBind(intent));
        }
    }

    /**
     * Class.forName yields Class<?>, while buildService wants a Service type, hence the raw cast.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> service = services.get(className);
        // Each service class is created once and only created. Start commands come later, through
        // run().
        if (service == null) {
            try {
                service = Robolectric.buildService((Class) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S running(Class<S> type) {
        return (S) service(type.getName()).get();
    }

    /** Opens the screen (create, start, resume, shown) and lets it load. */
    A open() {
        // setup() takes the screen through create, start, postCreate, resume and visible.
        activity = controller.setup().get();
        settle();
        return activity;
    }

    /** Runs what is pending on the main looper and every service started, until nothing is left. */
    void settle() {
        // Idling first lets the screen's posted work and broadcasts run; they may start services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A handled intent may start further services. Idling after each one delivers its
        // broadcasts before the next intent runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run(Intent intent) {
        String className = intent.getComponent().getClassName();
        try {
            Class<?> type = Class.forName(className);
            // An IntentService is built fresh for each intent. Its protected onHandleIntent runs
            // on this thread, so its work is done when run() returns.
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // startId counts from 1 and grows with every start command across all services.
                service(className).withIntent(intent).startCommand(0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass on the main looper, running the services started meanwhile. */
    void elapse(int millis) {
        // idleFor advances the looper clock, running messages that fall due within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Waits (up to 10 s) for work on other threads, such as a download, to bring the condition about. */
    void await(BooleanSupplier condition) {
        // Wall-clock time, because the awaited work runs on real threads that the looper clock
        // does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one met just in time still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    View view(int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        return view;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        assertTrue(view(id).performClick());
        settle();
    }

    RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    View row(int position) {
        // getChildAt counts laid-out children, so position is among rows on screen, not an adapter
        // position.
        View row = list().getChildAt(position);
        assertNotNull("no row " + position, row);
        return row;
    }

    void tapRow(int position) {
        assertTrue(row(position).performClick());
        settle();
    }

    /** Long-presses the row; the items of the context menu shown. */
    List<MenuItem> rowMenu(int position) {
        assertTrue(row(position).performLongClick());
        // The context menu is shown as an AlertDialog whose list adapter holds the MenuItems.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((MenuItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    /** Long-presses the row and taps the item of the given group in the context menu. */
    void chooseInRowMenu(int position, int group) {
        rowMenu(position);
        chooseInMenuShown(group);
    }

    /** Taps the item of the given group in the context menu shown last. */
    void chooseInMenuShown(int group) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first item of the group is taken, so a group should name one item.
            if (((MenuItem) list.getAdapter().getItem(i)).getGroupId() == group) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** The options menu as the screen fills and prepares it. */
    Menu optionsMenu() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        // Called explicitly so that items reflect the screen's current state.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Chooses an item of the options menu (or of one of its submenus). */
    void chooseOption(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        settle();
    }
}
