// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client.data;

import java.time.Duration;

/**
 * Has no accuracy and no getTimeInstant conversion, both of which the library's point offers.
 */
public final class SampleDataPoint<T> {
    private final DataType<T, SampleDataPoint<T>> dataType;
    private final T value;
    private final Duration timeDurationFromBoot;

    public SampleDataPoint(DataType<T, SampleDataPoint<T>> dataType, T value, Duration timeDurationFromBoot) {
        this.dataType = dataType;
        this.value = value;
        this.timeDurationFromBoot = timeDurationFromBoot;
    }

    public DataType<T, SampleDataPoint<T>> getDataType() {
        return dataType;
    }

    public T getValue() {
        return value;
    }

    public Duration getTimeDurationFromBoot() {
        return timeDurationFromBoot;
    }
}
