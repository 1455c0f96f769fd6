package com.ironsource.mobilcore;

/**
 * Prepared for the current position; showStickee can show it.
 */
final class ReadyState extends StickeezState {

    ReadyState(StickeezManager.StateBridge bridge) {
        super(bridge, "ReadyState");
    }

    /**
     * Shows the stickee over the activity: markShowing reaches the flow connector's onFlowReady,
     * which builds the view.
     */
    @Override
    void show() {
        moveTo(new ShowingDirectState(bridge));
        SessionManager.getInstance().markShowing(MobileCore.AD_UNITS.STICKEEZ);
    }

    /**
     * Prepares again (a new position, a late load callback); its readiness was told already, so
     * the listener is not told again. A failure leaves it not ready.
     */
    @Override
    void prepare(PreparedListener listener) {
        if (!bridge.prepareStickeez()) {
            bridge.onRefresh(false);
            moveTo(new IdleState(bridge));
            bridge.onNotReady();
        }
    }
}
