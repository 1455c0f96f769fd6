/*
 * Takes a shown stickee off screen on the main thread, where StickeezManager.hideAll posts it. It
 * first cancels a pending auto-show callback. It then either closes the manager's interstitial
 * session, or plays the view's hide animation and, once that ends, detaches the view, stops
 * orientation tracking, resets the state and reports the dismissal.
 */
package com.ironsource.mobilcore;

import android.view.ViewGroup;

final class StickeezHideTask implements Runnable {

  final StickeezManager manager;

  StickeezHideTask(StickeezManager manager) {
    this.manager = manager;
  }

  /***
   * The stickeez hide task run method.
   *
   * 1. cancel auto show runnable
   * 2. close the interstitial, or remove the stickee view and update relevant states
   *
   */
  @Override
  public void run() {

    if (manager.autoShowRunnable != null) {
      MobileCore.getMainHandler().removeCallbacks(manager.autoShowRunnable);
      // Clearing the field lets StickeezManager.setPaused skip re-posting an auto show that was
      // cancelled here.
      manager.autoShowRunnable = null;
    }

    if (manager.stickeezType == StickeezManager.StickeezType.INTERSTITIAL &&
        manager.interstitialSession != null) {

      // the session's dismissal hides the state again, and that hide dispatches DISMISSED
      manager.interstitialSession.close(CallbackResponse.TYPE.INTERSTITIAL_BACK);

    } else {
      try {
        if (manager.stickeezView != null)
          manager.stickeezView.hide(new StickeezView.HideListener() {
            @Override
            public void onHidden() {

              if (manager.activity != null) {
                ViewGroup currentDecor = (ViewGroup) manager.activity.getWindow().getDecorView();
                currentDecor.removeView(manager.stickeezView);

                manager.orientationListener.disable();

                // Captured before state.reset() so the NOT_INIT change and the DISMISSED event
                // both name the trigger that was on screen.
                MobileCore.AD_UNIT_TRIGGER shownTrigger = manager.state.trigger;
                manager.state.reset();
                StickeezManager.changeTriggerState(manager, shownTrigger, StickeezManager.TriggerState.NOT_INIT);

                manager.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_DISMISSED, shownTrigger);
              }
            }
          });

      } catch (Exception e) {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
      }
    }
  }
}
