// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client.data;

public final class ExerciseStateInfo {
    private final ExerciseState state;

    public ExerciseStateInfo(ExerciseState state) {
        this.state = state;
    }

    public ExerciseState getState() {
        return state;
    }
}
