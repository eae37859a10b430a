// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client.data;

import java.util.Map;
import java.util.Set;

public final class ExerciseCapabilities {
    private final Map<ExerciseType, ExerciseTypeCapabilities> typeToCapabilities;

    public ExerciseCapabilities(Map<ExerciseType, ExerciseTypeCapabilities> typeToCapabilities) {
        this.typeToCapabilities = typeToCapabilities;
    }

    public Set<ExerciseType> getSupportedExerciseTypes() {
        return typeToCapabilities.keySet();
    }

    /**
     * An unsupported type gives null here, unlike the library, which throws
     * IllegalArgumentException.
     */
    public ExerciseTypeCapabilities getExerciseTypeCapabilities(ExerciseType type) {
        return typeToCapabilities.get(type);
    }
}
