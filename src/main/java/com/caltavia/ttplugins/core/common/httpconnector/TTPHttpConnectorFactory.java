package com.caltavia.ttplugins.core.common.httpconnector;

/**
 * Makes connectors that share the configured scheme for addresses given without one.
 */
public class TTPHttpConnectorFactory {

    private final boolean mWorkWithHttps;

    public TTPHttpConnectorFactory(boolean workWithHttps) {
        mWorkWithHttps = workWithHttps;
    }

    public HttpConnector createHttpConnector() {
        return new HttpConnector(mWorkWithHttps);
    }
}
