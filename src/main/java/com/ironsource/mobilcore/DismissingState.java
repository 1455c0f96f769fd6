package com.ironsource.mobilcore;

/**
 * The view is being hidden; the hide task resets to idle when it is gone.
 */
final class DismissingState extends StickeezState {

    DismissingState(StickeezManager.StateBridge bridge) {
        super(bridge, "DismissingState");
    }

    @Override
    void show() {
        bridge.onShowError();
    }

    /**
     * The view went with its window, so there is no hide to wait for.
     */
    @Override
    void detach() {
        reset();
    }
}
