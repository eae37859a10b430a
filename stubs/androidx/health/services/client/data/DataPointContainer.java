// Stand-in for Health Services' client library, which no registry here serves.
package androidx.health.services.client.data;

import java.util.ArrayList;
import java.util.List;

public final class DataPointContainer {
    private final List<SampleDataPoint<?>> points;

    public DataPointContainer(List<SampleDataPoint<?>> points) {
        this.points = points;
    }

    /**
     * The points of one data type, in the order they arrived.
     */
    @SuppressWarnings("unchecked")
    public <T, D> List<D> getData(DataType<T, D> type) {
        List<D> data = new ArrayList<>();
        for (SampleDataPoint<?> point : points) {
            if (point.getDataType() == type) data.add((D) point);
        }
        return data;
    }
}
