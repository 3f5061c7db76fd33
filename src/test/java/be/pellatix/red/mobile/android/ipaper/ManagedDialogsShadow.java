package be.pellatix.red.mobile.android.ipaper;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the app's host (see AndroidHost): Robolectric's own managed dialogs call
 * onCreateDialog(int) only, where Android calls onCreateDialog(int, Bundle), which the app's
 * activities implement; so Android's own code runs here. And an activity start made off the main
 * thread is carried out on the main looper while the starting thread waits: on Android the start
 * reaches the main thread (the screen on top is paused) before anything that thread sends after it.
 * Named in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityReflector.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, realActivity).removeDialog(id);
    }

    @Implementation
    protected void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            reflector(ActivityReflector.class, realActivity).startActivityForResult(intent, requestCode, options);
            return;
        }
        FutureTask<Void> start = new FutureTask<>(() -> startActivityForResult(intent, requestCode, options), null);
        new Handler(Looper.getMainLooper()).post(start);
        try {
            start.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);

        @Direct
        void startActivityForResult(Intent intent, int requestCode, Bundle options);
    }
}
