package com.caltavia.ttplugins.banners;

public final class SetDisplayStateRunnable implements Runnable {
    public final BannersManager manager;
    public final int state;

    public SetDisplayStateRunnable(BannersManager manager, int state) {
        this.manager = manager;
        this.state = state;
    }

    @Override
    public void run() {
        // Runs on the manager's executor. The hide and pause paths pass TYPE_NONE here.
        manager.chooseProvider(state);
    }
}
