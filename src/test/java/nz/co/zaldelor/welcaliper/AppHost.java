package nz.co.zaldelor.welcaliper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import nz.co.zaldelor.welcaliper.caliperservice.CaliperIntentService;

/**
 * Plays the Android system for the tests and the start class: it creates the app's service when
 * the app starts it, hands its binder to whoever binds, and launches MainActivity as the
 * launcher does.
 */
public class AppHost {

    public static ServiceController<CaliperIntentService> service;

    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The user has answered the permission requests with Allow.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(CaliperIntentService.class).create();
        Intent bind = new Intent(app, CaliperIntentService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CaliperIntentService.class), service.get().onBind(bind));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
