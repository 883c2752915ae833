// Stand-in for the Android system's part that Robolectric leaves out (see README): it creates the
// app's services when they are started, hands each bound component its binder (the adapter
// service's, Torque's), keeps ActivityManager's running-services list, opens the activities the
// app starts (pausing and stopping the one behind), answers the Bluetooth enable request as the
// system dialog would, advances the clock with real time and idles the main looper. The ELM327
// stand-in is paired as OBDII, beside a device that is no adapter, and Torque is installed.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.norsarex.obd.peroduaOBDPro.MainActivity;
import com.norsarex.obd.peroduaOBDPro.OBDadapterService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class AndroidHost {
    public static final String ADAPTER_ADDRESS = "00:1D:A5:68:98:8B";
    public static final String OTHER_ADDRESS = "5C:F3:70:12:34:56";
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    public final ElmDevice ecu = new ElmDevice();
    public final TorqueStandIn torque = new TorqueStandIn(app, ecu);
    /** The back stack, the screen in front last. */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The app's Bluetooth enable request while the system dialog waits for an answer. */
    public Intent enableRequest;
    private Activity enableAsker;
    private int startId;
    private final Thread clock;

    public AndroidHost() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowHostContext.STARTED.clear();
        ShadowPairedDevice.ADAPTERS.clear();
        ShadowPairedDevice.ADAPTERS.put(ADAPTER_ADDRESS, ecu);
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        paired.add(device(ADAPTER_ADDRESS, "OBDII"));
        paired.add(device(OTHER_ADDRESS, "Headset"));
        shadowOf(bluetooth).setBondedDevices(paired);
        shadowOf(bluetooth).setEnabled(true);
        torque.install();
        bindable(TorqueStandIn.SERVICE, torque);
        TorqueStandIn.Screen.torque = torque;
        OBDadapterService adapterService = (OBDadapterService) service(new Intent(app, OBDadapterService.class)).get();
        bindable(new ComponentName(app, OBDadapterService.class), adapterService.onBind(null));
        clock = new Thread(() -> {
            try {
                while (true) {
                    // The clock moves in 10 ms jumps here, not continuously as on a device, so
                    // timers may fire up to 10 ms late.
                    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                // the host is closed
            }
        }, "clock");
        clock.setDaemon(true);
        clock.start();
    }

    /** Hands this binder to every bindService for the component, whatever the intent's extras. */
    void bindable(ComponentName component, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Starts the app as the launcher does and lets it settle. */
    public MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        activities.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        run(1500);
        return (MainActivity) front();
    }

    public Activity front() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The running instance of one of the app's services, or null. */
    public <T extends Service> T running(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Plays the system's part for the given real time, in steps of 10 ms. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Runs until the condition holds or the time is up; says whether it holds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            run(20);
        return condition.getAsBoolean();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = ShadowHostContext.STARTED.poll()) != null)
            service(intent).withIntent(intent).startCommand(0, ++startId);
        while ((intent = shadowOf(app).getNextStoppedService()) != null)
            destroy(intent.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(name).get()).isStoppedBySelf())
                destroy(name);
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            open(intent);
        ActivityController<? extends Activity> top = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (top != null && top.get().isFinishing()) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && owner(dialog) == top.get())
                dialog.dismiss();
            top.pause().stop().destroy();
            activities.remove(top);
            if (!activities.isEmpty())
                activities.get(activities.size() - 1).restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no such service " + name, e);
            }
            services.put(name, controller);
            listRunningServices();
        }
        return controller;
    }

    private void destroy(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
            listRunningServices();
        }
    }

    private void listRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private void open(Intent intent) {
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            enableRequest = intent;
            enableAsker = front();
            activities.get(activities.size() - 1).pause();
            return;
        }
        Class<? extends Activity> type;
        try {
            type = TorqueStandIn.PACKAGE.equals(intent.getComponent().getPackageName()) ? TorqueStandIn.Screen.class
                    : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | NullPointerException e) {
            // An intent for an unknown activity is only logged and dropped here; on Android,
            // startActivity throws ActivityNotFoundException.
            System.out.println("(no activity for " + intent + ")");
            return;
        }
        ActivityController<? extends Activity> behind = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (behind != null)
            behind.pause();
        activities.add(Robolectric.buildActivity(type, intent).setup());
        if (behind != null)
            behind.stop();
    }

    /** The activity a dialog was built for. */
    public static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    /** Answers the Bluetooth enable request as the system dialog does when the user allows or denies it. */
    public void answerEnableRequest(boolean allow) {
        if (enableRequest == null)
            return;
        if (allow)
            shadowOf(bluetooth).setEnabled(true);
        shadowOf(enableAsker).receiveResult(enableRequest, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        enableRequest = null;
        activities.get(activities.size() - 1).resume();
        step();
    }

    /** The phone's screen goes off (the screen in front pauses and stops) or on again (it restarts and resumes). */
    public void setScreen(boolean on) {
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        if (on)
            top.restart().resume();
        else
            top.pause().stop();
        run(300);
    }

    /** Switches Bluetooth; switching it off ends every link. */
    public void setBluetooth(boolean on) {
        shadowOf(bluetooth).setEnabled(on);
        if (!on)
            ecu.dropLinks();
    }

    /** The back key: a waiting system dialog is denied, an open dialog gets it, else the screen in front. */
    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (enableRequest != null)
            answerEnableRequest(false);
        else if (dialog != null && dialog.isShowing())
            dialog.onBackPressed();
        else if (front() != null)
            front().onBackPressed();
        run(300);
    }

    /** Closes every screen and service, so no worker thread outlives the run. */
    public void close() {
        while (!activities.isEmpty()) {
            ActivityController<? extends Activity> top = activities.remove(activities.size() - 1);
            if (!top.get().isDestroyed())
                top.pause().stop().destroy();
        }
        for (String name : new ArrayList<>(services.keySet()))
            destroy(name);
        ecu.dropLinks();
        clock.interrupt();
    }
}
