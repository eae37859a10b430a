package com.sydatix.pasolibre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ServiceController<HeartRateService> service = Robolectric.buildService(HeartRateService.class).create();

    @Test
    public void opensWithStatusAndCompartir() {
        assertEquals("Pulso detenido | Compartir", TestHost.shown(TestHost.open(service)));
    }

    @Test
    public void compartirStartsSharingAndDetenerStopsIt() {
        TestHost.grantAndBluetoothOn();
        MainActivity screen = TestHost.open(service);
        TestHost.view(screen, 1).performClick();
        assertEquals(HeartRateService.START, TestHost.grantAndStart(screen, service).getAction());
        TestHost.writeCccd(TestHost.device("00:11:22:33:44:55"), 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        TestHost.watch().simulateHeartRate(72.6, SystemClock.elapsedRealtime());
        TestHost.later(1_000);
        assertEquals("73 lpm\nConexiones: 1 | Detener", TestHost.shown(screen));
        TestHost.view(screen, 1).performClick();
        assertEquals("Pulso detenido | Compartir", TestHost.shown(screen));
    }

    @Test
    public void notificationIsOngoingAndItsTapOpensTheScreen() {
        Notification notification = shadowOf(TestHost.share().get()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
