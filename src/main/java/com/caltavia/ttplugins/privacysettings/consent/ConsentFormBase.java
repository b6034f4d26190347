/*
 * Abstract base that keeps one marker-typed config value, fixed once at construction.
 */
package com.caltavia.ttplugins.privacysettings.consent;

public abstract class ConsentFormBase {
    public interface ConsentFormTag {}

    public final ConsentFormTag config;

    public ConsentFormBase(ConsentFormTag config) {
        this.config = config;
    }
}
