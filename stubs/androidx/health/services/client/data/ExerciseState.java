// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client.data;

/**
 * Only two states; the library also has paused and ending states.
 */
public enum ExerciseState {
    ACTIVE, ENDED;

    public boolean isEnded() {
        return this == ENDED;
    }
}
