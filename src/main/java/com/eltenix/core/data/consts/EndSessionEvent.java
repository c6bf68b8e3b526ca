/*
 * How a closed session ended; GameSessionMetric sends its name as endEvent.
 */
package com.eltenix.core.data.consts;

public enum EndSessionEvent {
    Closed
}
