package com.sydatix.pasolibre;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app and shares the readings of -Dbpm (e.g. 72.6,80): the host's part is done here,
 * the watch's by the Health Services stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static void print(String step, MainActivity screen) {
        TestHost.GattServer gatt = TestHost.GattServer.latest;
        System.out.println(step + ": " + TestHost.shown(screen).replace('\n', ' ')
                + " | notificado " + (gatt == null ? "[]" : gatt.notified));
    }

    @Test
    public void run() {
        ServiceController<HeartRateService> service = Robolectric.buildService(HeartRateService.class).create();
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity screen = TestHost.open(service);
        print("Abrir", screen);
        TestHost.view(screen, 1).performClick();
        TestHost.grantAndStart(screen, service);
        TestHost.writeCccd(TestHost.device("00:11:22:33:44:55"), 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        TestHost.later(1_000);
        print("Compartir", screen);
        for (String bpm : System.getProperty("bpm", "72.6,80").split(",")) {
            TestHost.watch().simulateHeartRate(Double.parseDouble(bpm.trim()), SystemClock.elapsedRealtime());
            TestHost.later(1_000);
            print("Pulso " + bpm.trim(), screen);
        }
        TestHost.view(screen, 1).performClick();
        TestHost.idle();
        print("Detener", screen);
    }
}
