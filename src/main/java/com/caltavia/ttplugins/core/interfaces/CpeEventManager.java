/*
 * Feeds the CPE milestone tracking the player's ARPU in cents, level and ad watch counts.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface CpeEventManager {
    void setArpu(int arpuInCents);

    void setLevel(int level);

    void setRvWatchedCount(int rvWatchCount);

    void setInterWatchedCount(int interWatchCount);

    void setInterRvWatchedCount(int interRvWatchCount);
}
