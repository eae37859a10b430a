// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client.data;

import java.util.List;

/**
 * Carries only state and metrics, without the library's durations, config or laps.
 */
public final class ExerciseUpdate {
    private final ExerciseStateInfo exerciseStateInfo;
    private final DataPointContainer latestMetrics;

    public ExerciseUpdate(ExerciseState state, List<SampleDataPoint<?>> latestMetrics) {
        exerciseStateInfo = new ExerciseStateInfo(state);
        this.latestMetrics = new DataPointContainer(latestMetrics);
    }

    public ExerciseStateInfo getExerciseStateInfo() {
        return exerciseStateInfo;
    }

    public DataPointContainer getLatestMetrics() {
        return latestMetrics;
    }
}
