// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client.data;

import java.util.Set;

public final class ExerciseConfig {
    private final Set<DataType<?, ?>> dataTypes;

    private ExerciseConfig(Set<DataType<?, ?>> dataTypes) {
        this.dataTypes = dataTypes;
    }

    public Set<DataType<?, ?>> getDataTypes() {
        return dataTypes;
    }

    public static final class Builder {
        private Set<DataType<?, ?>> dataTypes = Set.of();

        // The simulated watch tracks every type alike.
        public Builder(ExerciseType exerciseType) {
        }

        public Builder setDataTypes(Set<DataType<?, ?>> dataTypes) {
            this.dataTypes = dataTypes;
            return this;
        }

        // The simulated watch has no GPS and never pauses by itself, so these change nothing.
        public Builder setIsAutoPauseAndResumeEnabled(boolean enabled) {
            return this;
        }

        public Builder setIsGpsEnabled(boolean enabled) {
            return this;
        }

        /**
         * The built config keeps only data types; exercise type, GPS and auto-pause settings are
         * dropped.
         */
        public ExerciseConfig build() {
            return new ExerciseConfig(dataTypes);
        }
    }
}
