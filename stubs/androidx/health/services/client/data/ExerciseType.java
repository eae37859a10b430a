// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client.data;

/**
 * Only three of the library's exercise types.
 */
public enum ExerciseType {
    RUNNING, RUNNING_TREADMILL, WALKING
}
