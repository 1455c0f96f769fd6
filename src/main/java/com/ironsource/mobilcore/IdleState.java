package com.ironsource.mobilcore;

/**
 * Nothing to show yet: the trigger is loading, or nothing was loaded.
 */
final class IdleState extends StickeezState {

    IdleState(StickeezManager.StateBridge bridge) {
        super(bridge, "IdleState");
    }

    @Override
    void show() {
        bridge.onNotReady();
    }

    /**
     * Once both the feed and the animation are in, the stickee is built from them and is ready.
     */
    @Override
    void prepare(PreparedListener listener) {
        if (!ready || !loaded) {
            return;
        }
        if (bridge.prepareStickeez()) {
            moveTo(new ReadyState(bridge));
            if (listener != null) {
                listener.onPrepared();
            }
        } else {
            // the assets are unusable: ready again only after a new download
            bridge.onRefresh(false);
            bridge.onNotReady();
        }
    }
}
