package be.pellatix.red.mobile.android.ipaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.provider.dao.PaperDao;
import be.pellatix.red.mobile.android.ipaper.service.Facade;
import be.pellatix.red.mobile.android.ipaper.service.RefreshHomeXmlService;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.PagesActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host under Robolectric, shared by the start command and the tests: it starts the
 * backend stand-in and does the part of Android that Robolectric only records. Started Facade
 * intents go to one real Facade on its own worker thread (as an IntentService would), bound
 * services get the real Facade binder and a real RefreshHomeXmlService while bound, started
 * activities are created on a back stack and finished ones are destroyed (their result handed to
 * the caller), external storage is mounted, Wi-Fi is connected, and the main looper is idled.
 */
public final class AndroidHost {

    /** A started activity with the activity that started it for a result, if any. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        boolean resumed = true;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        void pause() {
            if (resumed) {
                controller.pause();
                resumed = false;
            }
        }

        /** Back on screen after it was stopped. */
        void resume() {
            if (!resumed) {
                controller.restart().resume();
                resumed = true;
            }
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final BackendStandIn backend;
    private final Facade facade;
    private final ExecutorService facadeWorker = Executors.newSingleThreadExecutor();
    private final AtomicInteger facadeIntents = new AtomicInteger();
    private final List<Screen> stack = new ArrayList<>();
    private RefreshHomeXmlService refreshService;
    private long clock = System.currentTimeMillis();

    public AndroidHost() throws Exception {
        this(BackendStandIn.DEFAULT_CATALOGUE);
    }

    public AndroidHost(String catalogue) throws Exception {
        backend = new BackendStandIn(Integer.getInteger("backend.port", BackendStandIn.DEFAULT_PORT), catalogue);
        backend.start();
        if (Boolean.getBoolean("host.log")) {
            ShadowLog.stream = System.out;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        setOnline(true);
        app.registerActivityLifecycleCallbacks(new FrameworkClassLoader());
        facade = Robolectric.buildService(Facade.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Facade.class),
                facade.onBind(new Intent(app, Facade.class)));
    }

    /**
     * On Android the system class loader holds the framework's classes, and a Resources that the
     * app makes itself (DmzResources) inflates framework drawables through it; here the sandbox's
     * loader holds them, so each activity's Resources gets that one before its views inflate.
     */
    private static final class FrameworkClassLoader implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            try {
                Field classLoader = Resources.class.getDeclaredField("mClassLoader");
                classLoader.setAccessible(true);
                classLoader.set(activity.getResources(), Resources.class.getClassLoader());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        public void onActivityDestroyed(Activity activity) { }
    }

    /**
     * Has the backend answer every paper check (v3) as paid, with the paper XML's URL: code of the
     * tests alone, the stand-in itself never lets a paper through.
     */
    public void answerPaid() {
        backend.httpServer().createContext("/ipaper-ws/ws/v3/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // /ipaper-ws/ws/v3/<pub>/paper/<dmzPaperId>/<zone>
            String dmzPaperId = exchange.getRequestURI().getPath().split("/")[6];
            byte[] body = ("<redirect><url>" + backend.baseUrl() + "/paper/" + dmzPaperId
                    + ".xml</url></redirect>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * From the launcher, taps the kiosk's book as a reader who may have the paper (answered paid,
     * fast download chosen) and returns the pages it opens once the paper is downloaded fast.
     */
    public PagesActivity openNewestPaper() {
        answerPaid();
        Preferences.DEFAULT_DOWNLOAD_OPTION.setValue(app, "1");
        launch(launcherIntent());
        current(KioskDetailsActivity.class).findViewById(R.id.book_preview).performClick();
        waitFor("the newest paper's pages", () -> current() instanceof PagesActivity && PaperDao.getInstance(app)
                .getDownloadState(current().getIntent().getLongExtra("PAPER_ID", 0)) == DownloadState.DOWNLOADED_FAST);
        settle();
        return current(PagesActivity.class);
    }

    /** Gives a SurfaceView its surface of its own size: the holder's callbacks Robolectric never calls. */
    public void showSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        settle();
    }

    /**
     * Swipes a finger across the pager towards the next (1) or previous (-1) item, then draws the
     * frames Robolectric doesn't draw (computeScroll) until the pager is at rest.
     */
    public void swipe(ViewPager pager, int direction) {
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f, step = -direction * pager.getWidth() / 20f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + 10 * step, y, 0));
        waitFor("the pager at rest", () -> {
            pager.computeScroll();
            return pager.getScrollX() == pager.getCurrentItem() * (pager.getWidth() + pager.getPageMargin());
        });
        pager.computeScroll();
        settle();
    }

    /** Turns the device ("+land" or "+port"), telling the activity on screen as Android would. */
    public void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        stack.get(stack.size() - 1).controller.configurationChange();
        settle();
    }

    /** Wi-Fi connected, or no network at all. */
    public void setOnline(boolean online) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(online ? wifi : null);
    }

    /** Starts an activity as the launcher or another app would, then lets the app settle. */
    public Activity launch(Intent intent) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return current();
    }

    /** The user leaves the app with the home button and comes back to the screen on top. */
    public void leaveAndReturn() {
        Screen top = stack.get(stack.size() - 1);
        top.pause();
        top.controller.stop();
        settle();
        top.resume();
        settle();
    }

    /** The launcher's intent for the app. */
    public Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity activity = current();
        if (!type.isInstance(activity)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on screen, not " + describe());
        }
        return (T) activity;
    }

    public void stop() {
        for (Screen screen : stack) {
            screen.controller.get().finish();
        }
        finishActivities();
        if (refreshService != null) {
            refreshService.onDestroy();
        }
        facadeWorker.shutdownNow();
        backend.stop();
    }

    /** Runs the app until nothing is left to do for half a second, 60 seconds at most. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        while (System.currentTimeMillis() < end) {
            if (step() || busy()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 500) {
                return;
            }
            sleep();
        }
    }

    /** Runs the app until the condition holds, 60 seconds at most. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; on screen: " + describe());
            }
            step();
            sleep();
        }
        step();
    }

    /** Background work or main looper messages due within 10 seconds. */
    private boolean busy() {
        long nextMessage = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        return nextMessage > 0 && nextMessage - SystemClock.uptimeMillis() < 10000
                || facadeIntents.get() > 0
                || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One round of the host's work; true when it did something. */
    private boolean step() {
        boolean worked = runMainLooper();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            worked = true;
            if (Facade.class.getName().equals(service.getComponent().getClassName())) {
                final Intent intent = service;
                facadeIntents.incrementAndGet();
                facadeWorker.execute(() -> {
                    try {
                        handleFacadeIntent(intent);
                    } finally {
                        facadeIntents.decrementAndGet();
                    }
                });
            }
        }
        worked |= bindRefreshService();
        worked |= runMainLooper();
        return worked;
    }

    /**
     * Runs the main looper's due messages one at a time, its clock kept in step with real time. As
     * on Android, a screen started or finished is handed over before the next message runs: the
     * screen on top is paused before anything that its starter sends afterwards reaches it.
     */
    private boolean runMainLooper() {
        long now = System.currentTimeMillis();
        long until = SystemClock.uptimeMillis() + now - clock;
        clock = now;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean worked = false;
        while (true) {
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (startActivities() | finishActivities()) {
                worked = true;
            } else if (!looper.isIdle()) {
                looper.runOneTask();
                worked = true;
            } else if (next > SystemClock.uptimeMillis() && next <= until) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()));
            } else {
                ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, until - SystemClock.uptimeMillis())));
                return worked;
            }
        }
    }

    private void handleFacadeIntent(Intent intent) {
        try {
            Method onHandleIntent = Facade.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(facade, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The refresh service lives while some activity is bound to it, as on Android. */
    private boolean bindRefreshService() {
        int bindings = Collections.frequency(shadowOf(app).getBoundServiceConnections(),
                PaperApp.refreshHomeXmlServiceConnection);
        if (bindings > 0 && refreshService == null) {
            refreshService = Robolectric.buildService(RefreshHomeXmlService.class).create().get();
            refreshService.onBind(new Intent(app, RefreshHomeXmlService.class));
            return true;
        }
        if (bindings == 0 && refreshService != null) {
            refreshService.onDestroy();
            refreshService = null;
            return true;
        }
        return false;
    }

    private boolean startActivities() {
        boolean worked = false;
        ShadowActivity.IntentForResult started;
        while ((started = nextStartedActivity()) != null) {
            worked = true;
            Intent intent = started.intent;
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                // another app's (Play Store, browser): not started here
                continue;
            }
            Class<? extends Activity> type;
            try {
                type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                clearTop(type);
            }
            Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (top != null) {
                top.pause();
            }
            Activity caller = started.requestCode >= 0 && top != null ? top.controller.get() : null;
            stack.add(new Screen(Robolectric.buildActivity(type, intent).setup(), caller, started.requestCode));
            if (top != null && !top.controller.get().isFinishing()) {
                top.controller.stop();
            }
        }
        return worked;
    }

    /**
     * The oldest activity start not yet handled, with the request code it was started for: Android
     * stacks activities in the order they were started (Robolectric hands out the newest first).
     */
    private static ShadowActivity.IntentForResult nextStartedActivity() {
        List<ShadowActivity.IntentForResult> started = ReflectionHelpers.getField(
                shadowOf(InstrumentationRegistry.getInstrumentation()), "startedActivitiesForResults");
        return started.isEmpty() ? null : started.remove(0);
    }

    /** FLAG_ACTIVITY_CLEAR_TOP: the instance of the class and all above it are finished. */
    private void clearTop(Class<? extends Activity> type) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i).controller.get())) {
                for (int j = stack.size() - 1; j >= i; j--) {
                    stack.get(j).controller.get().finish();
                }
                finishActivities();
                return;
            }
        }
    }

    private boolean finishActivities() {
        boolean worked = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.controller.get().isFinishing()) {
                continue;
            }
            worked = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            screen.pause();
            if (screen.caller != null && !screen.caller.isFinishing()) {
                ShadowActivity shadow = shadowOf(screen.controller.get());
                deliverResult(screen.caller, screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                Screen below = stack.get(stack.size() - 1);
                if (!below.controller.get().isFinishing()) {
                    below.resume();
                }
            }
            screen.controller.stop().destroy();
            i = stack.size();
        }
        return worked;
    }

    private static void deliverResult(Activity caller, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(caller, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The activity on screen, its visible texts, the dialog over it and the latest toast. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        Activity activity = current();
        text.append(activity == null ? "no activity" : activity.getClass().getSimpleName());
        if (activity != null) {
            texts(activity.getWindow().getDecorView(), text);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("\n  dialog:");
            if (dialog instanceof AlertDialog) {
                ListView list = ((AlertDialog) dialog).getListView();
                for (int i = 0; list != null && i < list.getCount(); i++) {
                    text.append("\n    | ").append(list.getItemAtPosition(i));
                }
            }
            texts(dialog.getWindow().getDecorView(), text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n    ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
