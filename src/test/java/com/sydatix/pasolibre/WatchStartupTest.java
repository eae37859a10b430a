package com.sydatix.pasolibre;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchStartupTest {
    @Test
    public void permissionsFollowTheApiLevel() {
        assertArrayEquals(new String[]{Manifest.permission.BODY_SENSORS}, WatchStartup.permissions(30));
        assertArrayEquals(new String[]{Manifest.permission.BODY_SENSORS, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS}, WatchStartup.permissions(33));
    }

    @Test
    public void failedStepNamesTheStageAndTheUnwrappedCause() {
        TestHost.grantAndBluetoothOn();
        HeartRateService service = Robolectric.buildService(HeartRateService.class).create().get();
        service.onStartCommand(TestHost.startIntent(), 0, 1);
        // Another app starts its exercise before this one does.
        TestHost.watch().simulateOtherAppExercise();
        TestHost.idle();
        assertEquals("Iniciar sensor Health Services falló: IllegalStateException (Otra app tiene un entrenamiento activo)",
                service.getStatus());
    }
}
