package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

/**
 * A metric that holds many entries; later metrics of its code are merged into it.
 */
public abstract class AggregatedMetric<T> extends Metric {

    public AggregatedMetric(String name, String code) {
        super(name, code);
    }

    public abstract boolean addEntry(T metric);

    public abstract int size();
}
