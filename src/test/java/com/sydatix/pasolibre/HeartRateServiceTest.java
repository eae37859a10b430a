package com.sydatix.pasolibre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;

import androidx.health.services.client.ExerciseUpdateCallback;
import androidx.health.services.client.data.Availability;
import androidx.health.services.client.data.DataType;
import androidx.health.services.client.data.ExerciseConfig;
import androidx.health.services.client.data.ExerciseLapSummary;
import androidx.health.services.client.data.ExerciseType;
import androidx.health.services.client.data.ExerciseUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HeartRateServiceTest {
    private final BluetoothDevice watcher = TestHost.device("00:11:22:33:44:55");

    private static int trackedStatus() throws Exception {
        return TestHost.watch().getCurrentExerciseInfoAsync().get().getExerciseTrackedStatus();
    }

    private static int advertisements() {
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        return advertiser.getAdvertisementRequestCount();
    }

    @Test
    public void startOpensHeartRateServiceAndAdvertisesIt() throws Exception {
        HeartRateService service = TestHost.share().get();
        BluetoothGattService gatt = TestHost.GattServer.latest.service;
        assertEquals(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), gatt.getUuid());
        assertEquals(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), gatt.getCharacteristics().get(0).getUuid());
        assertEquals(1, advertisements());
        assertEquals(2, trackedStatus());
        assertTrue(service.isSharing());
        assertEquals("Esperando pulso / conexión…\nConexiones: 0", service.getStatus());
    }

    @Test
    public void streamsFreshNewerInRangeReadingsOnly() {
        HeartRateService service = TestHost.share().get();
        TestHost.writeCccd(watcher, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        long first = SystemClock.elapsedRealtime();
        TestHost.watch().simulateHeartRate(72.6, first);
        TestHost.idle();
        assertEquals(List.of(watcher.getAddress() + " [1, 73, 0]"), TestHost.GattServer.latest.notified);
        assertEquals(73, service.getCurrentBpm());

        TestHost.later(1_000);
        long now = SystemClock.elapsedRealtime();
        // Older, under and over the range, and not finite.
        TestHost.watch().simulateHeartRate(90, first - 1);
        TestHost.watch().simulateHeartRate(24.9, now);
        TestHost.watch().simulateHeartRate(250.1, now);
        TestHost.watch().simulateHeartRate(Double.NaN, now);
        TestHost.idle();
        assertEquals(1, TestHost.GattServer.latest.notified.size());
        assertEquals(73, service.getCurrentBpm());

        // Newer than the last reading but over 10 s old.
        TestHost.later(10_001);
        TestHost.watch().simulateHeartRate(90, now);
        TestHost.idle();
        assertEquals(1, TestHost.GattServer.latest.notified.size());
    }

    @Test
    public void receiversSubscribeReadAndLeave() {
        HeartRateService service = TestHost.share().get();
        BluetoothDevice other = TestHost.device("00:11:22:33:44:66");
        TestHost.writeCccd(watcher, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        BluetoothGattDescriptor cccd = TestHost.cccd();
        TestHost.callback().onDescriptorReadRequest(watcher, 2, 0, cccd);
        TestHost.callback().onDescriptorReadRequest(other, 3, 0, cccd);
        TestHost.callback().onDescriptorReadRequest(watcher, 4, 1, cccd);
        // Indications and writes at an offset are not supported.
        TestHost.writeCccd(watcher, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        TestHost.writeCccd(watcher, 1, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        assertEquals(List.of(
                BluetoothGatt.GATT_SUCCESS + " null",
                BluetoothGatt.GATT_SUCCESS + " [1, 0]",
                BluetoothGatt.GATT_SUCCESS + " [0, 0]",
                BluetoothGatt.GATT_INVALID_OFFSET + " null",
                BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED + " null",
                BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED + " null"), TestHost.GattServer.latest.responses);
        assertEquals(1, service.getReceiverCount());

        TestHost.writeCccd(watcher, 0, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        assertEquals(0, service.getReceiverCount());
        TestHost.writeCccd(other, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        TestHost.callback().onConnectionStateChange(other, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(0, service.getReceiverCount());
    }

    private static void assertStopped(HeartRateService service) throws Exception {
        assertFalse(service.isSharing());
        assertEquals(0, advertisements());
        assertTrue(TestHost.GattServer.latest.isClosed());
        assertEquals(3, trackedStatus());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationDetenerAndDestroyStopSharing() throws Exception {
        ServiceController<HeartRateService> service = TestHost.share();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertStopped(service.get());
        assertEquals("Pulso detenido", service.get().getStatus());

        ServiceController<HeartRateService> destroyed = TestHost.start();
        assertEquals(1, advertisements());
        destroyed.destroy();
        assertStopped(destroyed.get());
    }

    @Test
    public void leftoverExerciseOfThisAppIsEndedFirst() throws Exception {
        List<Boolean> ended = new ArrayList<>();
        TestHost.watch().setUpdateCallback(Runnable::run, new ExerciseUpdateCallback() {
            @Override public void onRegistered() {}
            @Override public void onRegistrationFailed(Throwable error) {}
            @Override public void onExerciseUpdateReceived(ExerciseUpdate update) {
                ended.add(update.getExerciseStateInfo().getState().isEnded());
            }
            @Override public void onLapSummaryReceived(ExerciseLapSummary summary) {}
            @Override public void onAvailabilityChanged(DataType<?, ?> type, Availability availability) {}
        });
        TestHost.watch().startExerciseAsync(new ExerciseConfig.Builder(ExerciseType.WALKING).build());
        assertTrue(TestHost.share().get().isSharing());
        assertEquals(List.of(true), ended);
    }

    private static void assertFailed(String message, HeartRateService service) throws Exception {
        assertEquals(message, service.getStatus());
        assertFalse(service.isSharing());
        assertEquals(3, trackedStatus());
    }

    @Test
    public void anotherAppsExerciseEndsSharing() throws Exception {
        TestHost.watch().simulateOtherAppExercise();
        HeartRateService service = TestHost.share().get();
        assertEquals("Ya hay un entrenamiento activo. Termínalo primero.", service.getStatus());
        assertFalse(service.isSharing());
    }

    @Test
    public void watchWithoutHeartRateEndsSharing() throws Exception {
        TestHost.watch().simulateNoHeartRate();
        assertFailed("El reloj no ofrece pulso en Health Services.", TestHost.share().get());
    }

    @Test
    public void bluetoothOffEndsSharingAndTheExercise() throws Exception {
        TestHost.grantAndBluetoothOn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFailed("Activa Bluetooth. Si continúa, este reloj no admite emisión BLE.", TestHost.start().get());
    }

    @Test
    public void missingPermissionStopsBeforeForeground() throws Exception {
        HeartRateService service = TestHost.start().get();
        assertFailed("Falta permiso: Sensores corporales. Abre Permisos de la app y permítelo.", service);
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void exerciseEndedFromOutsideEndsSharing() throws Exception {
        HeartRateService service = TestHost.share().get();
        TestHost.watch().endExerciseAsync();
        TestHost.idle();
        assertFailed("El entrenamiento del reloj terminó.", service);
    }

    @Test
    public void startWhileEndIsOutstandingStartsNothing() throws Exception {
        HeartRateService service = TestHost.share().get();
        service.stopSharing();
        service.onStartCommand(TestHost.startIntent(), 0, 2);
        assertEquals("Terminando sensor… vuelve a intentar en unos segundos.", service.getStatus());
        TestHost.idle();
        assertFalse(service.isSharing());
        assertEquals(3, trackedStatus());
    }
}
