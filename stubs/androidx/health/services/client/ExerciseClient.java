// Stand-in for Health Services' exercise client, which no registry here serves. It simulates one
// watch: the simulate* members play what the watch and other apps do.
package androidx.health.services.client;

import androidx.health.services.client.data.DataType;
import androidx.health.services.client.data.ExerciseCapabilities;
import androidx.health.services.client.data.ExerciseConfig;
import androidx.health.services.client.data.ExerciseInfo;
import androidx.health.services.client.data.ExerciseState;
import androidx.health.services.client.data.ExerciseType;
import androidx.health.services.client.data.ExerciseTypeCapabilities;
import androidx.health.services.client.data.ExerciseUpdate;
import androidx.health.services.client.data.SampleDataPoint;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class ExerciseClient {
    private boolean otherAppExercise;
    /**
     * The config of this app's exercise in progress, or null.
     */
    private ExerciseConfig config;
    private ExerciseUpdateCallback callback;
    private Executor executor;
    private ExerciseCapabilities capabilities = capabilities(Collections.singleton(DataType.HEART_RATE_BPM));

    ExerciseClient() {
    }

    private static ExerciseCapabilities capabilities(Set<DataType<?, ?>> dataTypes) {
        Map<ExerciseType, ExerciseTypeCapabilities> types = new EnumMap<>(ExerciseType.class);
        for (ExerciseType type : ExerciseType.values()) types.put(type, new ExerciseTypeCapabilities(dataTypes));
        return new ExerciseCapabilities(types);
    }

    /**
     * Tracked status 1: another app's exercise; 2: this app's; 3: none.
     */
    public synchronized ListenableFuture<ExerciseInfo> getCurrentExerciseInfoAsync() {
        return Futures.immediateFuture(new ExerciseInfo(otherAppExercise ? 1 : config != null ? 2 : 3));
    }

    public synchronized ListenableFuture<ExerciseCapabilities> getCapabilitiesAsync() {
        return Futures.immediateFuture(capabilities);
    }

    public synchronized ListenableFuture<Void> startExerciseAsync(ExerciseConfig config) {
        if (otherAppExercise) return Futures.immediateFailedFuture(new IllegalStateException("Otra app tiene un entrenamiento activo"));
        this.config = config;
        return Futures.immediateVoidFuture();
    }

    /**
     * Ends this app's exercise; the registered callback gets an update whose state is ended.
     */
    public synchronized ListenableFuture<Void> endExerciseAsync() {
        if (config == null) return Futures.immediateFailedFuture(new IllegalStateException("No hay entrenamiento activo"));
        config = null;
        deliver(new ExerciseUpdate(ExerciseState.ENDED, Collections.emptyList()));
        return Futures.immediateVoidFuture();
    }

    public synchronized void setUpdateCallback(Executor executor, ExerciseUpdateCallback callback) {
        this.executor = executor;
        this.callback = callback;
        executor.execute(callback::onRegistered);
    }

    public synchronized ListenableFuture<Void> clearUpdateCallbackAsync(ExerciseUpdateCallback callback) {
        if (this.callback == callback) {
            this.callback = null;
            executor = null;
        }
        return Futures.immediateVoidFuture();
    }

    private void deliver(ExerciseUpdate update) {
        ExerciseUpdateCallback target = callback;
        if (target != null) executor.execute(() -> target.onExerciseUpdateReceived(update));
    }

    /**
     * A heart-rate reading, delivered while this app's exercise tracks HEART_RATE_BPM.
     */
    public synchronized void simulateHeartRate(double bpm, long millisFromBoot) {
        if (config == null || !config.getDataTypes().contains(DataType.HEART_RATE_BPM)) return;
        deliver(new ExerciseUpdate(ExerciseState.ACTIVE, Collections.singletonList(
                new SampleDataPoint<>(DataType.HEART_RATE_BPM, bpm, Duration.ofMillis(millisFromBoot)))));
    }

    public synchronized void simulateOtherAppExercise() {
        otherAppExercise = true;
    }

    public synchronized void simulateNoHeartRate() {
        capabilities = capabilities(Collections.emptySet());
    }
}
