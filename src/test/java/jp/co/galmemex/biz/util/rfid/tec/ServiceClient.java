package jp.co.galmemex.biz.util.rfid.tec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub;
import jp.co.talvito.TecRfidSuite;

/**
 * The client app's part, as the host example and the tests play it: binds MainService, gives the
 * handshake, calls functions by name, keeps the events, and answers the permission screen. As on a
 * phone, the calls reach the service on a binder thread while the main thread runs its looper and
 * the screens that the service asks for or starts. It also sets the world that the reader stand-in
 * simulates.
 */
public class ServiceClient implements ExternalServiceStub.Client {

    /** The reader that the tests pair with the phone (the SDK's Bluetooth lookup keeps the first adapter it meets). */
    public static final String READER = "UF-2200_A1B2";
    public static final String READER_ADDRESS = "00:11:22:33:44:55";

    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The action of the intent with which an activity asks for permissions. */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** Events as they came: name and JSON text. */
    public final List<String[]> events = new CopyOnWriteArrayList<>();
    /** Whether the user grants the permissions on the permission screen. */
    public volatile boolean grant = true;
    public volatile boolean print = false;
    /** The permission screen's result, null while it was not shown. */
    public volatile Integer screenResult = null;

    private final Intent intent = new Intent();
    private MainService service;
    private ExternalServiceStub stub;
    private Sensor compass;
    private volatile Float heading = null;
    private final ExecutorService binderThread = Executors.newSingleThreadExecutor();
    /** Screens that the binder thread asked for, shown by the main thread. */
    private final Queue<FutureTask<Integer>> screens = new ConcurrentLinkedQueue<>();

    public ExternalServiceStub bind(int protocolVersion) {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
        service = Robolectric.buildService(MainService.class, intent).create().get();
        stub = (ExternalServiceStub) service.onBind(intent);
        stub.handshake(protocolVersion, new JSONArray(), this);
        return stub;
    }

    public void unbind() {
        if (service == null) return;
        service.onUnbind(intent);
        service.onDestroy();
        binderThread.shutdown();
    }

    /** Calls a function with its arguments given as JSON array text, e.g. "[1, \"A\"]". */
    public Object callJson(String function, String jsonArgs) throws Exception {
        return onBinderThread(() -> stub.invoke(function, new JSONArray(jsonArgs)));
    }

    public Object call(String function, Object... args) throws Exception {
        return onBinderThread(() -> stub.invoke(function, new JSONArray(Arrays.asList(args))));
    }

    /** Runs the call on the binder thread while the main thread goes on; gives its result or throws what it threw. */
    private Object onBinderThread(Callable<Object> call) throws Exception {
        Future<Object> result = binderThread.submit(call);
        while (!result.isDone()) pause(5);
        try {
            return result.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw (Exception) e.getCause();
        }
    }

    /** The result, or the message of what the function threw. */
    public String callText(String function, String jsonArgs) {
        try {
            return String.valueOf(callJson(function, jsonArgs));
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Override
    public void onEvent(String name, String json) {
        events.add(new String[]{name, json});
        if (print) System.out.println("event " + name + " " + json);
    }

    /** startActivityForResult, on the binder thread: the main thread shows the screen; gives its result code. */
    @Override
    public Object onReverseInvoke(String name, Map<String, Object> params) {
        if (!"startActivityForResult".equals(name)) return null;
        Intent screen = new Intent().setClassName((String) params.get("packageName"), (String) params.get("className"));
        FutureTask<Integer> shown = new FutureTask<>(() -> showScreen(screen));
        screens.add(shown);
        try {
            return shown.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * On the main thread: starts the activity that the intent names, as Android would, answers its
     * permission request (granted if grant), and gives its result code.
     */
    private int showScreen(Intent screen) throws ClassNotFoundException {
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(screen, 0);
        if (found == null) throw new ActivityNotFoundException("Unable to find explicit activity class " + screen.getComponent().toShortString());
        Activity activity = Robolectric.buildActivity(
                Class.forName(found.activityInfo.name).asSubclass(Activity.class), screen).setup().get();
        if (!activity.isFinishing()) {
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            if (grant) grantPermissions();
            int[] results = new int[asked.length];
            for (int i = 0; i < asked.length; i++) results[i] = activity.checkSelfPermission(asked[i]);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
        }
        int result = shadowOf(activity).getResultCode();
        screenResult = result;
        if (print) System.out.println("permission screen: " + (result == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
        return result;
    }

    public static void grantPermissions() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Lets the main looper, its screens and the reader's threads run for that long. */
    public void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // The compass goes on reporting the heading, as the phone's does.
            if (heading != null) heading(heading);
            shadowOf(Looper.getMainLooper()).idle();
            // The screens asked for by startActivityForResult, and those that the service started
            // (a screen's own permission request is answered by showScreen).
            for (FutureTask<Integer> shown; (shown = screens.poll()) != null; ) shown.run();
            for (Intent started; (started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (REQUEST_PERMISSIONS.equals(started.getAction())) continue;
                try {
                    showScreen(started);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Waits (letting everything run) for an event of that name whose parameters pass the test. */
    public JSONObject await(String name, Predicate<JSONObject> test, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (String[] event : events) {
                if (event[0].equals(name) && test.test(new JSONObject(event[1]))) return new JSONObject(event[1]);
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no event " + name + " in " + events.size() + " events");
            pause(10);
        }
    }

    public JSONObject await(String name) throws Exception {
        return await(name, params -> true, 15000);
    }

    public int count(String name) {
        int count = 0;
        for (String[] event : events) {
            if (event[0].equals(name)) count++;
        }
        return count;
    }

    /** Connects to the paired reader with an empty field, and forgets the events so far. */
    public void connectReader() throws Exception {
        pairReader(READER, READER_ADDRESS);
        reader().clearField();
        reader().setReaderPower(true);
        call("connect", "UF-2200.*");
        await("DeviceStateChanged", p -> "Connected".equals(p.optString("state")), 15000);
        events.clear();
    }

    /** The events of that name so far. */
    public List<JSONObject> all(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String[] event : events) {
            if (event[0].equals(name)) found.add(new JSONObject(event[1]));
        }
        return found;
    }

    // ---------------------------------------------------------------- the world

    /** Pairs the reader with the phone. */
    public static void pairReader(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(device)));
    }

    /** Turns the phone: the compass reports that heading (degrees). */
    public void heading(float degrees) {
        heading = degrees;
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(compass, new float[]{degrees, 0, 0}).build());
    }

    public static TecRfidSuite reader() {
        return TecRfidSuite.getInstance();
    }
}
