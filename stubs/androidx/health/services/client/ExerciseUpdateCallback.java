// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client;

import androidx.health.services.client.data.Availability;
import androidx.health.services.client.data.DataType;
import androidx.health.services.client.data.ExerciseLapSummary;
import androidx.health.services.client.data.ExerciseUpdate;

public interface ExerciseUpdateCallback {
    void onRegistered();

    void onRegistrationFailed(Throwable error);

    void onExerciseUpdateReceived(ExerciseUpdate update);

    void onLapSummaryReceived(ExerciseLapSummary summary);

    void onAvailabilityChanged(DataType<?, ?> type, Availability availability);
}
