package com.caltavia.ttplugins.promotion;

import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the promotion page's impression URLs, one request at a time, off the caller's thread.
 */
public final class ImpressionSender {
    public final TTPHttpConnectorFactory connectorFactory;
    public final ExecutorService executor;

    public ImpressionSender(TTPHttpConnectorFactory connectorFactory) {
        this.connectorFactory = connectorFactory;
        this.executor = Executors.newSingleThreadExecutor();
    }
}
