/*
 * How a session started; GameSessionMetric sends its name as startEvent.
 */
package com.eltenix.core.data.consts;

public enum StartSessionEvent {
    New
}
