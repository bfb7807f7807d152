/*
 * Puts Activity's real showDialog, dismissDialog and removeDialog back in place of
 * ShadowActivity's versions. Each method forwards to the real Activity through the Real reflector
 * interface. The Direct mark runs Activity's own code rather than the shadowed method, which would
 * otherwise land back in this class.
 */
package turtle.emo.onlinemusic.in;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs for the host. Robolectric's ShadowActivity replaces them with a
 * version that prepares a dialog only when it first creates it, and that a recreated screen
 * doesn't get back; Android prepares it on every show and restores it after recreation.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * Robolectric injects the activity this shadow stands for.
     */
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(Real.class, realActivity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Real.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }

    /**
     * Each method matches an Activity method by its name and parameter types.
     */
    @ForType(Activity.class)
    interface Real {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
