// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client.data;

import java.util.Set;

/**
 * Holds only data types, not the library's goals or auto-pause support.
 */
public final class ExerciseTypeCapabilities {
    private final Set<DataType<?, ?>> supportedDataTypes;

    public ExerciseTypeCapabilities(Set<DataType<?, ?>> supportedDataTypes) {
        this.supportedDataTypes = supportedDataTypes;
    }

    public Set<DataType<?, ?>> getSupportedDataTypes() {
        return supportedDataTypes;
    }
}
