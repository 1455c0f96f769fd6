package com.ironsource.mobilcore;

/**
 * The stickee's view is over the activity.
 */
final class ShowingDirectState extends StickeezState {

    ShowingDirectState(StickeezManager.StateBridge bridge) {
        super(bridge, "ShowingDirectState");
    }

    @Override
    void show() {
        bridge.onAlreadyShowing();
    }

    @Override
    void hide() {
        dismiss(false);
    }

    /**
     * A handle click that opens the offers: the banners or the offerwall.
     */
    @Override
    void onClick() {
        moveTo(new ShowingInterstitialState(bridge));
    }
}
