package com.caltavia.ttplugins.core.interfaces;

public interface CrashTool {
    void setUserId(String userId);

    void addBreadCrumb(String breadCrumb);

    /**
     * trace is the stack trace as text.
     */
    void logException(String name, String trace);

    void sendNonFatalException(Throwable exception);

    void setCustomKey(String key, Object value);
}
