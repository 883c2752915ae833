// Part of the host stand-in: Robolectric records a bindService among the started services, so
// this shadow keeps the intents of real startService calls (startForegroundService comes through
// here too) for AndroidHost, which creates and starts those services.
package host;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowHostContext extends ShadowContextImpl {
    /** Services started and not yet created or handed their start by AndroidHost. */
    public static final Queue<Intent> STARTED = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        STARTED.add(service);
        return super.startService(service);
    }
}
