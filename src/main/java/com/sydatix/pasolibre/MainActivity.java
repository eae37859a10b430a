package com.sydatix.pasolibre;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Watch screen: the service's status and one button that starts or stops sharing.
 */
public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView status;
    private Button button;
    /**
     * Null until the binding arrives and after the screen is hidden.
     */
    private HeartRateService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((HeartRateService.LocalBinder) binder).getService();
            refresh();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            refresh();
            main.postDelayed(this, 1_000);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        button = new Button(this);
        button.setOnClickListener(view -> toggle());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(status);
        layout.addView(button);
        setContentView(layout);
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, HeartRateService.class), connection, BIND_AUTO_CREATE);
        main.post(ticker);
    }

    @Override
    protected void onStop() {
        main.removeCallbacks(ticker);
        unbindService(connection);
        service = null;
        super.onStop();
    }

    private void toggle() {
        if (service != null && service.isSharing()) {
            service.stopSharing();
            refresh();
        } else {
            // Held permissions are granted without asking; the service reports any still missing.
            requestPermissions(WatchStartup.permissions(Build.VERSION.SDK_INT), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        startForegroundService(new Intent(this, HeartRateService.class).setAction(HeartRateService.START));
    }

    private void refresh() {
        status.setText(service == null ? "" : service.getStatus());
        button.setText(service != null && service.isSharing() ? "Detener" : "Compartir");
    }
}
