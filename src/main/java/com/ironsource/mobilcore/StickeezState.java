package com.ironsource.mobilcore;

/**
 * One state of the stickee. The states move on through the manager's StateBridge:
 * Idle -(prepared)-> Ready -(show)-> ShowingDirect -(handle click)-> ShowingInterstitial;
 * either showing state -(hide)-> Dismissing -(reset, when the view is gone)-> Idle.
 * A new state takes over the trigger it is for; a move keeps the ready and loaded flags, a reset
 * clears them.
 */
abstract class StickeezState {

    interface PreparedListener {
        void onPrepared();
    }

    MobileCore.AD_UNIT_TRIGGER trigger;
    String name;
    // ready: the animation is in; loaded: the feed (banners, page) is in
    boolean ready;
    boolean loaded;

    protected final StickeezManager.StateBridge bridge;

    StickeezState(StickeezManager.StateBridge bridge, String name) {
        this.bridge = bridge;
        this.name = name;
        this.trigger = bridge.getCurrentTrigger();
    }

    void reset() {
        bridge.applyState(new IdleState(bridge));
    }

    abstract void show();

    void hide() {
    }

    void onClick() {
    }

    void prepare(PreparedListener listener) {
    }

    /**
     * The anchor is not laid out yet: the manager prepares again after the layout pass.
     */
    void waitForLayout() {
        bridge.onReadyFlag(ready);
    }

    /**
     * The view left its window.
     */
    void detach() {
    }

    protected final void moveTo(StickeezState next) {
        next.ready = ready;
        next.loaded = loaded;
        bridge.applyState(next);
    }

    /**
     * Leaves a showing state: the hide task removes the view and resets to idle.
     */
    protected final void dismiss(boolean internal) {
        bridge.onHide(internal);
        moveTo(new DismissingState(bridge));
        StickeezManager.hideAll(StickeezManager.getInstance());
    }
}
