/*
 * Attaches key-value keywords and a CPM rate as float to ad requests.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPRequestKeywords {
    void setKeywordForRequest(String key, String value);

    void setCpmKeywordForRequest(float rate);
}
