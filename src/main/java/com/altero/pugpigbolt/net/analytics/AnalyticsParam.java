/*
 * Wraps the single string sent as an event's parameter.
 */
package com.altero.pugpigbolt.net.analytics;

public class AnalyticsParam {
    public final String value;

    public AnalyticsParam(String value) {
        this.value = value;
    }
}
