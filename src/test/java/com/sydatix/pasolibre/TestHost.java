package com.sydatix.pasolibre;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.health.services.client.ExerciseClient;
import androidx.health.services.client.HealthServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The host's part that Robolectric leaves out, shared by the tests and the example.
 */
public final class TestHost {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private TestHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The simulated watch of this run's app.
     */
    static ExerciseClient watch() {
        return HealthServices.getClient(app()).getExerciseClient();
    }

    static void grantAndBluetoothOn() {
        shadowOf(app()).grantPermissions(WatchStartup.permissions(Build.VERSION.SDK_INT));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    static Intent startIntent() {
        return new Intent(app(), HeartRateService.class).setAction(HeartRateService.START);
    }

    /**
     * Starts the service as the app does, here with the permissions granted and Bluetooth on.
     */
    static ServiceController<HeartRateService> share() {
        grantAndBluetoothOn();
        return start();
    }

    static ServiceController<HeartRateService> start() {
        ServiceController<HeartRateService> service = Robolectric.buildService(HeartRateService.class, startIntent()).create();
        service.startCommand(0, 1);
        confirmService();
        return service;
    }

    /**
     * Confirms the added GATT service, which Robolectric never does.
     */
    static void confirmService() {
        if (GattServer.latest == null) return;
        GattServer.latest.getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, GattServer.latest.service);
        idle();
    }

    /**
     * Opens the screen bound to the service, as the system would.
     */
    static MainActivity open(ServiceController<HeartRateService> service) {
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), HeartRateService.class), service.get().onBind(null));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return screen;
    }

    static View view(MainActivity screen, int index) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /**
     * The status text and the button's word.
     */
    static String shown(MainActivity screen) {
        return ((TextView) view(screen, 0)).getText() + " | " + ((Button) view(screen, 1)).getText();
    }

    /**
     * Grants the screen's permission request and hands the intent it then starts to the service.
     */
    static Intent grantAndStart(MainActivity screen, ServiceController<HeartRateService> service) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // Robolectric lists the binding's intent too; the started one comes last.
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        Intent start = started.get(started.size() - 1);
        service.withIntent(start).startCommand(0, 1);
        confirmService();
        return start;
    }

    static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    static BluetoothGattServerCallback callback() {
        return GattServer.latest.getGattServerCallback();
    }

    /**
     * The CCCD of the measurement characteristic that the service added.
     */
    static BluetoothGattDescriptor cccd() {
        return GattServer.latest.service.getCharacteristics().get(0).getDescriptor(CCCD);
    }

    static void writeCccd(BluetoothDevice device, int offset, byte[] value) {
        callback().onDescriptorWriteRequest(device, 1, cccd(), false, true, offset, value);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The stock shadow records neither notifications nor response statuses; this one does.
     */
    @Implements(BluetoothGattServer.class)
    public static class GattServer extends ShadowBluetoothGattServer {
        static GattServer latest;
        BluetoothGattService service;
        final List<String> notified = new ArrayList<>();
        final List<String> responses = new ArrayList<>();

        @Resetter
        public static void clear() {
            latest = null;
        }

        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            latest = this;
            this.service = service;
            return super.addService(service);
        }

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm, byte[] value) {
            notified.add(device.getAddress() + " " + Arrays.toString(value));
            return BluetoothStatusCodes.SUCCESS;
        }

        @Implementation
        @Override
        protected boolean sendResponse(BluetoothDevice device, int id, int status, int offset, byte[] value) {
            responses.add(status + " " + Arrays.toString(value));
            return true;
        }
    }
}
