// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client.data;

/**
 * T is the value's type, D the data point's.
 */
public final class DataType<T, D> {
    public static final DataType<Double, SampleDataPoint<Double>> HEART_RATE_BPM = new DataType<>("HeartRate");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /**
     * Returns only the bare name, whereas the library's DataType prints more than its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
