// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client;

/**
 * The library declares HealthServicesClient as an interface; this stub is a concrete class.
 */
public final class HealthServicesClient {
    private final ExerciseClient exerciseClient = new ExerciseClient();

    public ExerciseClient getExerciseClient() {
        return exerciseClient;
    }
}
