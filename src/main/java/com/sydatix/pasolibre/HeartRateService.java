/*
 * Runs a foreground service that reads heart rate from Health Services and re-broadcasts it as a
 * Bluetooth LE Heart Rate service. A START intent checks permissions, goes foreground, then chains
 * asynchronous steps: inspect any running exercise, pick an exercise type with heart-rate data,
 * start the exercise, open a GATT server, add the service and advertise. Each step carries a
 * generation token, so results from a run already ended by stopSharing are dropped. Accepted
 * samples are notified to subscribed devices, and stopping tears down Bluetooth and ends an owned
 * exercise before the service stops.
 */
package com.sydatix.pasolibre;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import androidx.health.services.client.ExerciseClient;
import androidx.health.services.client.ExerciseUpdateCallback;
import androidx.health.services.client.HealthServices;
import androidx.health.services.client.data.Availability;
import androidx.health.services.client.data.DataType;
import androidx.health.services.client.data.ExerciseConfig;
import androidx.health.services.client.data.ExerciseLapSummary;
import androidx.health.services.client.data.ExerciseType;
import androidx.health.services.client.data.ExerciseUpdate;
import androidx.health.services.client.data.SampleDataPoint;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class HeartRateService extends Service {
    public static final String START = "com.sydatix.pasolibre.START";
    private static final String STOP = "com.sydatix.pasolibre.STOP";
    private static final String TAG = "PasoLibreHR";
    /**
     * Standard Bluetooth UUIDs: Heart Rate service 0x180D, Heart Rate Measurement characteristic
     * 0x2A37 and the Client Characteristic Configuration descriptor 0x2902, through which clients
     * switch notifications on or off.
     */
    private static final UUID HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * GATT and advertising callbacks arrive on binder threads; most post their work here, so
     * service state is changed on the main thread, where the Health Services listeners also run.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExerciseClient exercise;
    private ExerciseUpdateCallback updates;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertising;
    private BluetoothGattServer gatt;
    private BluetoothGattCharacteristic measurement;
    /**
     * Synchronized because onConnectionStateChange removes devices from a binder thread without
     * posting; loops over the set lock it explicitly, as Collections.synchronizedSet requires for
     * iteration.
     */
    private final Set<BluetoothDevice> subscribers = Collections.synchronizedSet(new HashSet<>());
    private final IBinder binder = new LocalBinder();

    /**
     * active() requires sharing, so clearing it in stopSharing silences every pending callback.
     */
    private boolean sharing;
    /**
     * startPending and endingExercise mark an outstanding start or end future; both refuse new
     * START requests and keep finishStopping from stopping the service early.
     */
    private boolean startPending;
    private boolean endingExercise;
    /**
     * Set only when this service's own start succeeded, so stopping ends that exercise and not one
     * started elsewhere.
     */
    private boolean ownsExercise;
    /**
     * Each START takes ++generation as its token and each stopSharing increments it, so a callback
     * holding a different token belongs to a finished run.
     */
    private int generation;
    private int bpm;
    /**
     * Boot-relative milliseconds on the elapsedRealtime clock; -1 means no accepted sample.
     */
    private long lastSample = -1;
    private String status = "Pulso detenido";

    /**
     * Returns bpm only while sharing and when the sample is under 10 s old: a sample at 100000 ms
     * read at 108000 ms gives bpm, at 110000 ms gives 0.
     */
    public int getCurrentBpm() {
        long age = SystemClock.elapsedRealtime() - lastSample;
        return sharing && lastSample >= 0 && age >= 0 && age < 10_000 ? bpm : 0;
    }

    public boolean isSharing() {
        return sharing;
    }

    public int getReceiverCount() {
        return subscribers.size();
    }

    public String getDisplayStatus() {
        return getCurrentBpm() > 0 ? "Compartiendo tu pulso" : status;
    }

    /**
     * While sharing, shows "<bpm> lpm" if the sample is at most 10 s old, otherwise the status
     * text, plus a line counting subscribed devices, e.g. bpm 72 with two subscribers gives "72
     * lpm" and "Conexiones: 2".
     */
    public String getStatus() {
        if (!sharing) return status;
        boolean live = lastSample >= 0 && SystemClock.elapsedRealtime() - lastSample <= 10_000;
        return (live ? bpm + " lpm" : status) + "\nConexiones: " + subscribers.size();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        // notification() and startForeground use the "pulse" channel id, so the channel is created
        // here first.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("pulse", "Pulso compartido", NotificationManager.IMPORTANCE_LOW)
        );
        exercise = HealthServices.getClient(this).getExerciseClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Teardown goes through stopSharing, which stops the service once nothing is pending.
        if (intent == null || STOP.equals(intent.getAction())) {
            stopSharing();
            return START_NOT_STICKY;
        }
        // Unknown actions and a repeated START during an active session are ignored.
        if (!START.equals(intent.getAction()) || sharing) return START_NOT_STICKY;
        // Only status changes here; sharing stays false and the pending future's listener still
        // decides when the service stops.
        if (startPending || endingExercise) {
            status = "Terminando sensor… vuelve a intentar en unos segundos.";
            return START_NOT_STICKY;
        }

        // The first permission listed for this API level that is not granted aborts the start with
        // its readable label.
        for (String permission : WatchStartup.permissions(Build.VERSION.SDK_INT)) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                fail("Falta permiso: " + WatchStartup.permissionLabel(permission) + ". Abre Permisos de la app y permítelo.");
                return START_NOT_STICKY;
            }
        }

        // Going foreground is the first side effect; if it throws, the start ends before sharing
        // is set or any sensor work begins.
        try {
            startForeground(1, notification());
        } catch (RuntimeException error) {
            failStartup("Iniciar servicio de pulso", error);
            return START_NOT_STICKY;
        }
        sharing = true;
        status = "Preparando sensor…";
        bpm = 0;
        lastSample = -1;
        Log.i(TAG, "Inicio v" + BuildConfig.VERSION_NAME + " · Android API " + Build.VERSION.SDK_INT + " · permisos concedidos");
        // Every asynchronous step below checks this token through active(), so anything completing
        // after a stop or a newer START is ignored.
        int token = ++generation;

        // Any other tracked status fails the start rather than ending that exercise.
        future(() -> exercise.getCurrentExerciseInfoAsync(), token, "Consultar entrenamiento", info -> {
            // 2: an exercise owned by this app is still running; 3: no exercise in progress.
            if (info.getExerciseTrackedStatus() == 2) {
                future(() -> exercise.endExerciseAsync(), token, "Cerrar entrenamiento propio anterior",
                        ignored -> prepareSensor(token));
            } else if (info.getExerciseTrackedStatus() != 3) {
                fail("Ya hay un entrenamiento activo. Termínalo primero.");
            } else {
                prepareSensor(token);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Picks the first of treadmill running, walking and running that supports HEART_RATE_BPM, e.g.
     * walking when treadmill lacks heart rate; none fails. The config requests only heart rate,
     * with auto-pause and GPS off, and onRegistered starts the exercise.
     */
    private void prepareSensor(int token) {
        future(() -> exercise.getCapabilitiesAsync(), token, "Consultar capacidades Health Services", caps -> {
            ExerciseType type = null;
            for (ExerciseType candidate : new ExerciseType[]{
                    ExerciseType.RUNNING_TREADMILL, ExerciseType.WALKING, ExerciseType.RUNNING
            }) {
                if (caps.getSupportedExerciseTypes().contains(candidate)
                        && caps.getExerciseTypeCapabilities(candidate).getSupportedDataTypes()
                        .contains(DataType.HEART_RATE_BPM)) {
                    type = candidate;
                    break;
                }
            }
            if (type == null) {
                fail("El reloj no ofrece pulso en Health Services.");
                return;
            }

            ExerciseConfig config = new ExerciseConfig.Builder(type)
                    .setDataTypes(Collections.singleton(DataType.HEART_RATE_BPM))
                    .setIsAutoPauseAndResumeEnabled(false)
                    .setIsGpsEnabled(false)
                    .build();

            // These callbacks run on the main executor passed to setUpdateCallback, so they share
            // fields with the service without locking.
            updates = new ExerciseUpdateCallback() {
                @Override public void onRegistered() {
                    if (!active(token)) return;
                    // Covers the window until the start listener runs, during which a stop must
                    // not stop the service.
                    startPending = true;
                    ListenableFuture<Void> start;
                    try {
                        start = exercise.startExerciseAsync(config);
                    } catch (RuntimeException error) {
                        startPending = false;
                        failStartup("Iniciar sensor Health Services", error);
                        return;
                    }
                    start.addListener(() -> {
                        startPending = false;
                        try {
                            start.get();
                            // Set before the token check so an exercise that finished starting
                            // after a stop is still ended here.
                            ownsExercise = true;
                            if (!active(token)) {
                                endOwnedExercise();
                                return;
                            }
                            openBluetooth(token);
                        } catch (Exception error) {
                            // After a stop only finishStopping is needed, and it can now act
                            // because startPending is false.
                            if (active(token)) failStartup("Iniciar sensor Health Services", error);
                            else finishStopping();
                        }
                    }, getMainExecutor());
                }

                @Override public void onRegistrationFailed(Throwable error) {
                    if (active(token)) failStartup("Registrar sensor Health Services", error);
                }

                @Override public void onExerciseUpdateReceived(ExerciseUpdate update) {
                    if (!active(token)) return;
                    // An ended exercise needs no ending, so ownsExercise is cleared before fail
                    // reaches stopSharing.
                    if (update.getExerciseStateInfo().getState().isEnded()) {
                        ownsExercise = false;
                        fail("El entrenamiento del reloj terminó.");
                        return;
                    }
                    // Keeps the newest heart-rate point by time since boot; an update without
                    // heart-rate data changes nothing.
                    SampleDataPoint<Double> latest = null;
                    for (SampleDataPoint<Double> point : update.getLatestMetrics().getData(DataType.HEART_RATE_BPM)) {
                        if (latest == null || point.getTimeDurationFromBoot()
                                .compareTo(latest.getTimeDurationFromBoot()) > 0) latest = point;
                    }
                    if (latest == null) return;
                    long sampleTime = latest.getTimeDurationFromBoot().toMillis();
                    long age = SystemClock.elapsedRealtime() - sampleTime;
                    double value = latest.getValue();
                    // Accepted only if 0 to 10 s old, newer than lastSample, finite and within 25
                    // to 250, the range HeartRatePacket.encode checks, so publish cannot hit its
                    // exception; e.g. 71.6 is stored as 72, while 250.4 is dropped.
                    if (age >= 0 && age <= 10_000 && sampleTime > lastSample
                            && Double.isFinite(value) && value >= 25 && value <= 250) {
                        bpm = (int) Math.round(value);
                        lastSample = sampleTime;
                        publish();
                    }
                }

                @Override public void onAvailabilityChanged(DataType<?, ?> type, Availability availability) {}
                @Override public void onLapSummaryReceived(ExerciseLapSummary summary) {}
            };
            try {
                // Registration can throw synchronously, outside the listener failure paths.
                exercise.setUpdateCallback(getMainExecutor(), updates);
            } catch (RuntimeException error) {
                failStartup("Registrar sensor Health Services", error);
            }
        });
    }

    private boolean active(int token) {
        return sharing && generation == token;
    }

    /**
     * Lets future() make the request inside its try, so an exception while creating the future is
     * caught.
     */
    private interface FutureRequest<T> {
        ListenableFuture<T> request();
    }

    /**
     * Results are handled on the main executor and reach success only if the run is still active;
     * stale ones are dropped silently. Exceptions from get(), or thrown by success itself, fail
     * the run through failStartup named by stage.
     */
    private <T> void future(FutureRequest<T> request, int token, String stage, Consumer<T> success) {
        try {
            ListenableFuture<T> task = request.request();
            task.addListener(() -> {
                if (!active(token)) return;
                try {
                    success.accept(task.get());
                } catch (Exception error) {
                    failStartup(stage, error);
                }
            }, getMainExecutor());
        } catch (RuntimeException error) {
            if (active(token)) failStartup(stage, error);
        }
    }

    /**
     * Tapping opens MainActivity; the "Detener" action delivers a STOP intent back to
     * onStartCommand.
     */
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, HeartRateService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "pulse")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Paso Libre · Pulso activo")
                .setContentText("Compartiendo por Bluetooth")
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "Detener", stop)
                .build();
    }

    @SuppressLint("MissingPermission")
    private void openBluetooth(int token) {
        try {
            BluetoothManager manager = getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeAdvertiser() == null) {
                fail("Activa Bluetooth. Si continúa, este reloj no admite emisión BLE.");
                return;
            }
            advertiser = adapter.getBluetoothLeAdvertiser();
            gatt = manager.openGattServer(this, new BluetoothGattServerCallback() {
                @Override public void onServiceAdded(int result, BluetoothGattService service) {
                    main.post(() -> {
                        if (!active(token)) return;
                        if (result == BluetoothGatt.GATT_SUCCESS) {
                            Log.i(TAG, "Servicio Bluetooth Heart Rate registrado");
                            advertise(token);
                        } else {
                            fail("No se pudo crear el servicio Bluetooth.");
                        }
                    });
                }

                @Override public void onConnectionStateChange(BluetoothDevice device, int result, int state) {
                    // A reconnecting device must write the CCCD again before it receives
                    // notifications.
                    if (state == BluetoothProfile.STATE_DISCONNECTED) subscribers.remove(device);
                }

                // Reports the CCCD as enabled only for subscribed devices; any offset other than 0
                // gets GATT_INVALID_OFFSET with no data.
                @Override public void onDescriptorReadRequest(BluetoothDevice device, int id, int offset,
                                                              BluetoothGattDescriptor descriptor) {
                    main.post(() -> {
                        if (!active(token) || gatt == null) return;
                        byte[] value = subscribers.contains(device)
                                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                        respond(device, id, offset == 0 ? BluetoothGatt.GATT_SUCCESS
                                : BluetoothGatt.GATT_INVALID_OFFSET, offset, offset == 0 ? value : null);
                    });
                }

                @Override public void onDescriptorWriteRequest(BluetoothDevice device, int id,
                                                               BluetoothGattDescriptor descriptor, boolean prepared,
                                                               boolean response, int offset, byte[] value) {
                    main.post(() -> {
                        if (!active(token) || gatt == null) return;
                        // Only a plain write at offset 0 to the CCCD with exactly the enable or
                        // disable value changes the subscription; prepared writes, other offsets
                        // and other values answer GATT_REQUEST_NOT_SUPPORTED.
                        int result = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                        if (!prepared && offset == 0 && CCCD.equals(descriptor.getUuid())) {
                            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                subscribers.add(device);
                                result = BluetoothGatt.GATT_SUCCESS;
                            } else if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                                subscribers.remove(device);
                                result = BluetoothGatt.GATT_SUCCESS;
                            }
                        }
                        if (response) respond(device, id, result, offset, null);
                    });
                }
            });
            if (gatt == null) {
                fail("El reloj no pudo abrir Bluetooth GATT.");
                return;
            }

            // One primary service with a notify-only characteristic and a readable, writable CCCD.
            // Advertising starts only from onServiceAdded, so clients never see the advertisement
            // before the service exists.
            BluetoothGattService service = new BluetoothGattService(
                    HR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            measurement = new BluetoothGattCharacteristic(HR_MEASUREMENT,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            measurement.addDescriptor(new BluetoothGattDescriptor(
                    CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(measurement);
            if (!gatt.addService(service)) fail("No se pudo registrar el servicio de pulso.");
        } catch (RuntimeException error) {
            failStartup("Abrir Bluetooth GATT", error);
        }
    }

    @SuppressLint("MissingPermission")
    private void respond(BluetoothDevice device, int id, int result, int offset, byte[] value) {
        try {
            if (gatt != null) gatt.sendResponse(device, id, result, offset, value);
        } catch (SecurityException ignored) {
            fail("Se retiró el permiso Bluetooth.");
        }
    }

    @SuppressLint("MissingPermission")
    private void advertise(int token) {
        advertising = new AdvertiseCallback() {
            @Override public void onStartSuccess(AdvertiseSettings settings) {
                main.post(() -> {
                    if (active(token)) {
                        status = "Esperando pulso / conexión…";
                        Log.i(TAG, "Emisión BLE activa; esperando sensor y receptor");
                    }
                });
            }

            @Override public void onStartFailure(int code) {
                main.post(() -> {
                    if (active(token)) fail("Emisión BLE no disponible (" + code + ").");
                });
            }
        };
        try {
            advertiser.startAdvertising(
                    new AdvertiseSettings.Builder()
                            .setConnectable(true)
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                            .setTimeout(0)
                            .build(),
                    new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(HR_SERVICE)).build(),
                    advertising);
        } catch (RuntimeException error) {
            failStartup("Iniciar emisión Bluetooth", error);
        }
    }

    @SuppressLint("MissingPermission")
    private void publish() {
        if (gatt == null || measurement == null) return;
        byte[] packet = HeartRatePacket.encode(bpm);
        synchronized (subscribers) {
            for (BluetoothDevice device : subscribers) {
                try {
                    if (Build.VERSION.SDK_INT >= 33) {
                        gatt.notifyCharacteristicChanged(device, measurement, false, packet);
                    } else {
                        measurement.setValue(packet);
                        gatt.notifyCharacteristicChanged(device, measurement, false);
                    }
                } catch (SecurityException ignored) {
                    // fail is posted and the loop left because stopSharing would iterate and clear
                    // this set while it is being iterated here.
                    main.post(() -> fail("Se retiró el permiso Bluetooth."));
                    return;
                } catch (RuntimeException ignored) {
                    // A failed notification to one device must not stop the GATT server.
                }
            }
        }
    }

    /**
     * The stage-labelled message is logged with the stack trace before sharing ends.
     */
    private void failStartup(String stage, Throwable error) {
        String message = WatchStartup.error(stage, error);
        Log.e(TAG, message, error);
        fail(message);
    }

    /**
     * status is set after stopSharing, which resets it to "Pulso detenido", so the failure message
     * is what remains visible.
     */
    private void fail(String message) {
        Log.w(TAG, message);
        stopSharing();
        status = message;
    }

    @SuppressLint("MissingPermission")
    public void stopSharing() {
        sharing = false;
        generation++;
        status = "Pulso detenido";
        lastSample = -1;
        try {
            if (advertiser != null && advertising != null) advertiser.stopAdvertising(advertising);
        } catch (RuntimeException ignored) {
        }
        if (gatt != null) {
            synchronized (subscribers) {
                for (BluetoothDevice device : subscribers) {
                    try {
                        gatt.cancelConnection(device);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            try {
                gatt.close();
            } catch (SecurityException ignored) {
            }
        }
        gatt = null;
        advertiser = null;
        advertising = null;
        measurement = null;
        subscribers.clear();
        if (updates != null) {
            try {
                exercise.clearUpdateCallbackAsync(updates);
            } catch (RuntimeException error) {
                Log.w(TAG, "No se pudo retirar el callback del sensor", error);
            }
            updates = null;
        }
        // With an owned exercise, finishStopping runs after the end completes; otherwise it runs
        // now.
        if (ownsExercise) endOwnedExercise();
        else finishStopping();
    }

    private void endOwnedExercise() {
        // Clearing ownsExercise first means the end is requested once; endingExercise blocks START
        // until the listener runs. Failures only change status, and finishStopping runs on every
        // path.
        ownsExercise = false;
        endingExercise = true;
        ListenableFuture<Void> end;
        try {
            end = exercise.endExerciseAsync();
        } catch (RuntimeException error) {
            endingExercise = false;
            Log.e(TAG, "No se pudo cerrar el sensor", error);
            status = WatchStartup.error("Cerrar sensor", error);
            finishStopping();
            return;
        }
        end.addListener(() -> {
            endingExercise = false;
            try {
                end.get();
            } catch (Exception error) {
                status = "No se pudo cerrar el sensor. Pulsa Compartir para recuperarlo.";
            }
            finishStopping();
        }, getMainExecutor());
    }

    private void finishStopping() {
        // Stops only when no session runs and no start or end future is pending; those futures'
        // listeners call this again, and a START arriving meanwhile keeps sharing true so the
        // service stays.
        if (!sharing && !startPending && !endingExercise) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Tears down Bluetooth and the exercise even when the service is destroyed without a STOP
        // intent.
        stopSharing();
        super.onDestroy();
    }

    /**
     * Returns the running instance itself, so binding serves only clients in the same process.
     */
    public final class LocalBinder extends Binder {
        HeartRateService getService() {
            return HeartRateService.this;
        }
    }
}
