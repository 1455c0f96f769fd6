package com.ironsource.mobilcore;

/**
 * The stickee's offers are open: its banners, or its offerwall in an interstitial session.
 */
final class ShowingInterstitialState extends StickeezState {

    ShowingInterstitialState(StickeezManager.StateBridge bridge) {
        super(bridge, "ShowingInterstitialState");
    }

    @Override
    void show() {
        bridge.onAlreadyShowing();
    }

    @Override
    void hide() {
        dismiss(true);
    }
}
