/*
 * Opened records become Closed when a Closing record is merged into them.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

public enum ProgressionEventState {
    Opened,
    Closing,
    Closed
}
