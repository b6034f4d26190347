/*
 * Outcomes a download can report: succeeded, failed, already present.
 */
package com.caltavia.ttplugins.core.common;

public class TTPEnums {

    public enum DownloadStatus {
        SUCCEEDED,
        FAILED,
        ALREADY_EXISTS
    }
}
