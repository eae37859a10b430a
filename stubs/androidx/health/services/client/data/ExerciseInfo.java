// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client.data;

public final class ExerciseInfo {
    private final int exerciseTrackedStatus;

    public ExerciseInfo(int exerciseTrackedStatus) {
        this.exerciseTrackedStatus = exerciseTrackedStatus;
    }

    public int getExerciseTrackedStatus() {
        return exerciseTrackedStatus;
    }
}
