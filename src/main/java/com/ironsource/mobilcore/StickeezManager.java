/*
 * Runs the stickee ad unit as a lazily created singleton that loads, prepares and shows one
 * overlay for one trigger at a time. loadAdUnit queues a trigger and marks the session loading,
 * and the flow page then calls FlowConnector.onFeedData. That call picks the stickee type and
 * starts the banner, interstitial page or animation load, whose callbacks set state.loaded and
 * state.ready. tryShowTrigger prepares the state once both flags are set, marking the trigger
 * READY_TO_SHOW; showTrigger then marks it SHOWING and calls state.show, and onFlowReady puts a
 * StickeezView on the activity's decor view. The current StickeezState object holds the active
 * trigger and flags and changes the manager through StateBridge, while triggerStates keeps each
 * trigger's progress by name.
 */
package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own JsBridge.SessionProvider and JS error listener for webView2, and as a
 * SessionManager lifecycle listener (registered in initialize) so onPause and onResume can hold
 * back a pending auto show.
 */
final class StickeezManager extends BaseFlowAdUnit implements BaseWebView.JsErrorListener, SessionManager.LifecycleListener, JsBridge.SessionProvider {

  /**
   * A trigger with no entry in triggerStates reads as NOT_INIT, and setting ERROR removes the
   * entry, so a failed trigger reads back as NOT_INIT and loadAdUnit accepts it again.
   */
  enum TriggerState {
    NOT_INIT, LOADING, ERROR, READY_TO_SHOW, SHOWING
  }

  /**
   * Chosen in onFeedData from stickeez_data.action.type: "banner" (also used when the type is
   * absent), "direct" for DIRECT_TO_MARKET and "offerwall" for INTERSTITIAL.
   */
  enum StickeezType {
    BANNER, DIRECT_TO_MARKET, INTERSTITIAL
  }

  /***
   * An interface to communicate with StickeezManager
   */
  final class ViewBridge{

    /**
     * Looks up the platform dimension status_bar_height by name; the result stays 0 when there is
     * no activity, the resource id is not found, or the lookup throws (the exception is reported).
     */
    private int getStatusBarHeight(){
      int statusBarHeight = 0;
      try {
        Context context = activity;
        if (context != null) {
          int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
          if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
          }
        }
      } catch (Exception e) {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
      }
      return statusBarHeight;
    }

    /***
     *  A getter for the anchor view bottom margin.
     *  @return the bottom margin on success, -1 otherwise.
     */
    public final int getAnchorTopMargin() {
      // The value is the anchor's bottom edge in window coordinates: an anchor at y=100 with
      // height 50 gives 150. It stays -1 when no anchor view is set.
      int anchorTopMargin = -1;
      if (anchorView != null) {
        int[] location = new int[2];
        anchorView.getLocationInWindow(location);
        int anchorHeight =  anchorView.getHeight();
        anchorTopMargin = location[1] + anchorHeight;

      }
      return anchorTopMargin;
    }

    /***
     * @return the status bar height, or 0 when the activity window is fullscreen.
     */
    public final int getStatusBarOffset() {
      int statusBarOffset = 0;
      // Reads the activity's window flags, so activity must already be set; showTrigger assigns it
      // before calling state.show.
      if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
        int statusBarHeight = getStatusBarHeight();
        if (statusBarHeight > 0) {
          statusBarOffset = statusBarHeight;
        }
      }
      return statusBarOffset;
    }

    public final boolean handleAnchorClick(){
      // Outside ShowingDirectState nothing is done and true is returned. Within it,
      // DIRECT_TO_MARKET and INTERSTITIAL return true, while a BANNER stickee matches no case and
      // falls through to false.
      if (!(state instanceof ShowingDirectState)) {
        return true;
      }else{
        switch (stickeezType) {
          case DIRECT_TO_MARKET:
            try {
              // Only the first entry of the feed's ads array is used; a missing or empty array
              // throws, the catch reports it, and true is still returned.
              JSONArray data = feedData.optJSONArray("ads");
              JSONObject offerEntity = data.getJSONObject(0);

              long adShowingDurationInMillis = System.currentTimeMillis() - shownTime;
              String reportId = WebUtils.getReportId(offerEntity);
              // Offers without a report id get the RES report keyed by placement and the "handle"
              // unit key; offers with one get a NEW_REPORT carrying that id instead.
              if (TextUtils.isEmpty(reportId)) {
                ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(getPlacement(), makeUnitKey("handle")).addParam("ow_id", offerwallId).setAction(ReportConstants.ReportAction.REPORT_ACTION_CLICK).addExtra("time_since_shown", String.valueOf(adShowingDurationInMillis)).addExtra("stickeez_position", getPositionName()).addParam("trigger", state.trigger.value()).send();
              } else {
                ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_NEW_REPORT).setAction(ReportConstants.ReportAction.REPORT_ACTION_CLICK).setReportData(reportId, "").send();
              }

              // When getCachedValue returns a non-empty URL for the offer id, it overwrites the
              // offer's "click" field before the link is opened.
              String clickUrl = getCachedValue(offerEntity.optString("id"));

              if (!TextUtils.isEmpty(clickUrl)) {
                offerEntity.put("click", clickUrl);
              }

              openClickLink(activity, offerEntity, campaignId, placement);

            } catch (Exception e) {
              ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
            }
            return true;
          case INTERSTITIAL:
            // The old session is destroyed before a new one is built, so interstitialSession holds
            // only the newest; interstitialListener receives the new session's show, dismiss and
            // click callbacks.
            if (interstitialSession != null) {
              interstitialSession.destroy();
            }

            state.onClick();

            interstitialSession = new InterstitialSession(activity, webView2, makeUnitKey("offerwall"), getPlacement(), null, interstitialListener,null);

            // If webView2 recorded a load error, the new session is closed with
            // INTERSTITIAL_SHOW_ERROR rather than shown; the stickee view is hidden either way.
            if (((AdWebView)webView2).hasLoadError()) {
              interstitialSession.close(CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR);
            } else {
              interstitialSession.show();
            }
            stickeezView.hide(new StickeezView.HideListener() {
              @Override
              public void onHidden() {
                ViewGroup currentDecor = (ViewGroup) activity.getWindow()
                  .getDecorView();
                // Unlike StickeezHideTask this leaves the state and trigger states alone; the
                // interstitial's dismissal later calls state.hide() through
                // interstitialListener.onDismissed.
                currentDecor.removeViewInLayout(stickeezView);

                orientationListener.disable();
              }
            });
            return true;
        }
      }

      return false;
    }

  }

  // bridge between state and refresh policy
  final class StateBridge {
    public final void applyState(StickeezState newState) {
      // setState may also dispatch NOT_READY when the new state is DismissingState and the unit is
      // expired.
      setState(newState);
    }

    public final void onShowError() {
      pendingPosition = false;
    }

    public final void onHide(boolean internal) {
      // After a hide the current trigger is marked loaded again; markTriggerLoaded ignores the
      // call if state.trigger no longer matches.
      markTriggerLoaded(state.trigger.value());
    }

    public final MobileCore.AD_UNIT_TRIGGER getCurrentTrigger() {
      // A null state reads as DEFAULT.
      return state == null ? MobileCore.AD_UNIT_TRIGGER.DEFAULT : state.trigger;
    }

    public final void onReadyFlag(boolean initialState) {
      // The layout listener in setPositionAnchor, and its already-laid-out branch, call
      // state.prepare only while this flag is set.
      pendingLayout = true;
    }

    public final boolean prepareStickeez() {
      // An interstitial whose page failed to load is rebuilt from the feed's raw stickeez_data,
      // with the whole feed as offerwall data, before the animation config is parsed; the parse
      // result tells the state whether preparation worked.
      if (stickeezData.getType() == StickeezType.INTERSTITIAL &&
        ((AdWebView) webView2).hasLoadError()) {
        stickeezData = new StickeezData(placement, campaignId, feedData.optString("stickeez_data"), stickeezType);
        offerwallData = feedData;
      }
      return parseAnimationConfig();
    }

    public final void onNotReady() {
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY, state.trigger);
    }

    public final void onAlreadyShowing() {
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_ALREADY_SHOWING, state.trigger);
    }

    public final void onRefresh(boolean hasArgs) {
      // Clearing ready for the current trigger makes tryShowTrigger wait for a new ready signal
      // before preparing again.
      setTriggerReady(state.trigger.value(), false);
    }
  }

  /**
   * flowName holds the campaign id. parseAnimationConfig copies placement and flowName back into
   * placement and campaignId.
   */
  private final class StickeezData {

    private String placement;
    private String flowName;
    /**
     * JSON text of the stickeez_data object, which parseAnimationConfig and onFeedData parse for
     * the animation settings.
     */
    private String data;
    private StickeezType type;

    public StickeezData(String placement, String flowName, String data,
                        StickeezType type) {
      this.flowName = flowName;
      this.placement = placement;
      this.data = data;
      this.type = type;
    }

    /**
     * Gets the placement
     */
    public String getPlacement() {
      return placement;
    }

    /**
     * Gets the flowName
     */
    public String getFlowName() {
      return flowName;
    }

    /**
     * Gets the data
     */
    public String getData() {
      return data;
    }

    /**
     * Gets the stickeez type
     */
    public StickeezType getType() {
      return type;
    }

  }

  /**
   * Installed as webView2's JavaScript bridge in initialize; the interstitial page calls it for
   * its data, readiness, impressions and clicks, and the base class gets the current session from
   * jsHost.
   */
  private final class JsInterstitialBridge extends JsBridge {

    /**
     * Offer id from the latest prepareLinkForOffer call; getClickUrl looks up the pooled click URL
     * by this key.
     */
    private String campaignKey;

    public JsInterstitialBridge() {
      super(jsHost);
    }

    @JavascriptInterface
    public final String getClickUrl() {
      String clickUrl = ClickUrlPool.getInstance(context).getResult(campaignKey);

      ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_EVENT).setEvent("stickeez", "pre_redirection",
        String.valueOf(!TextUtils.isEmpty(clickUrl))).send();
      return formatReturnStringValue(clickUrl);
    }

    @Override
    public final BaseWebView getCurrentWebView() { return null; }

    @Override
    @JavascriptInterface
    public final String getOfferwallJson() { return offerwallData.toString(); }

    @Override
    @JavascriptInterface
    public final String getFallbackOfferwallJson() { return null; }

    @Override
    public final void handleErrorState() {
      // Load errors of webView2 reach here through the WebViewClient set in initialize and restart
      // the load, limited by retryLoad's count.
      retryLoad();
    }

    @Override
    @JavascriptInterface
    public final void ready(boolean visible) {
      // The page's ready call supplies the loaded flag; tryShowTrigger also needs state.ready,
      // which AnimationLoadCallback sets once the animation has downloaded.
      markTriggerLoaded(state.trigger.value());
      tryShowTrigger(state.trigger.value());
    }

    @Override
    @JavascriptInterface
    public final void reportImpressions(String offersJson) {
      try {
        JSONObject offerInArray = new JSONObject(offersJson);
        OfferLauncher.trackImpression(offerInArray);
        String secondaryData = WebUtils.getSecondaryData(offerInArray);
        // Without secondary data the impression goes out as a RES report with the offers JSON;
        // with it, a NEW_REPORT carries that data and the offer's referrer.
        if (TextUtils.isEmpty(secondaryData)) {
          ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(placement, campaignId).setAction(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).setOffersJson(offersJson).addParam("trigger", state.trigger.value()).addParam("ow_id", offerwallId).addExtra("stickeez_position", getPositionName()).send();
        } else {
          ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_NEW_REPORT).setReportData(secondaryData, WebUtils.getReferrer(offerInArray)).setAction(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).send();
        }
      } catch (Exception e) {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, "reportImpressions failed to parse offer")
                    .send();
      }
    }

    @Override
    @JavascriptInterface
    public final void handleClickedOffer(final String offerJsonStr, final boolean closeAfter) {
      try {
        JSONObject offerJson = new JSONObject(offerJsonStr);

        StickeezManager.this.getInterstitialSession().handleClickedOffer(offerJson, closeAfter);
        dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_CLICK, state.trigger);

        // Closes the impression-to-click timer for this offer and starts the click-to-start timer
        // that runs from the click onward.
        OfferLauncher.endTimer(TimedEvents.Type.INTERSTITIAL_IMPRESSION_TO_CLICK,
          new ReportExtra.Pair("offer", OfferLauncher.getOfferKey(offerJson)));
        OfferLauncher.startTimer(TimedEvents.Type.INTERSTITIAL_CLICK_TO_START);
      } catch (JSONException e) {
        reportErrorMessage(e, "JSInterstitialBridge ## handleClickedOffer ## offer " + offerJsonStr);
      }
    }

    @JavascriptInterface
    public final void prepareLinkForOffer(final String offerJsonStr) {

      try {
        final JSONObject offer = new JSONObject(offerJsonStr);
        // Stored before the URL is prepared so a later getClickUrl reads the result for this same
        // offer; a failed preparation is ignored.
        campaignKey = offer.optString("id");

        prepareOfferClickUrl(offer, new ClickUrlPool.DoneListener() {
          @Override
          public void onFailed() { }
        });

      } catch (Exception e) {
        reportErrorMessage(e, "Stickeez | JSInterstitialBridge | prepareLinkForOffer | failed");
      }

    }
  }

  /**
   * Created per trigger in onFeedData for banner feeds; keeping the trigger name lets a late
   * result be compared with the state's current trigger.
   */
  final class BannerLoadCallback extends WebUtils.LoadCallback {

    String triggerName;

    BannerLoadCallback(String triggerName) {
      this.triggerName = triggerName;
    }

    @Override
    public void onLoaded(boolean loaded) {
      // Banners that failed, or that finish loading after the manager moved to another trigger,
      // are reported as a load error for their own trigger.
      if (!loaded || !state.trigger.equals(MobileCore.AD_UNIT_TRIGGER.parse(triggerName))) {
        // Setting ERROR removes the trigger's entry, so it reads as NOT_INIT and can be loaded
        // again.
        setTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(triggerName), TriggerState.ERROR);
        dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, MobileCore.AD_UNIT_TRIGGER.parse(triggerName));
      } else {
        // For banners a finished download supplies the loaded flag while AnimationLoadCallback
        // supplies ready, so tryShowTrigger proceeds on whichever of the two finishes last.
        markTriggerLoaded(triggerName);
        tryShowTrigger(triggerName);
      }
    }
  }

  final class AnimationLoadCallback extends WebUtils.LoadCallback {
    String triggerName;

    AnimationLoadCallback(String triggerName) {
      this.triggerName = triggerName;
    }

    @Override
    public void onLoaded(boolean loaded) {
      // Unlike the banner callback, a result for a trigger that is no longer current is dropped
      // without any event.
      if (state.trigger.equals(MobileCore.AD_UNIT_TRIGGER.parse(triggerName))) {
        if (!loaded) {
          setTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(triggerName), TriggerState.ERROR);
          dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, MobileCore.AD_UNIT_TRIGGER.parse(triggerName));
        } else {
          setTriggerReady(triggerName, true);
          tryShowTrigger(triggerName);
        }
      }
    }
  }

  /**
   * Receives the flow page's callbacks: onFeedData starts a trigger's load, the disabled,
   * not-ready, wrong-trigger and error callbacks end it, and onFlowReady puts the stickee on
   * screen.
   */
  final class FlowConnector extends AdUnitCallback {

    @Override
    public void onFlowReady() {

      // A new listener is made for each flow-ready call and is passed to the StickeezView built
      // below; it handles the view's close, tap, offer click, banner impression and detach events.
      feedListener = new StickeezView.Listener() {
        // Makes onClose act once per listener, so repeated close events on the same show hide the
        // stickee and send the no-thanks report only once.
        private boolean finished = false;

        @Override
        public void onClose() {
          if (!finished) {
            finished = true;

            // reportNoThanks gets null as source, so it never takes the "handle" branch and keys
            // the report by getCampaignId.
            state.hide();

            reportNoThanks(null);
          }
        }

        @Override
        public void onHandleClick(JSONArray data) {
          try {
            // The state sees the tap before the report is built; a feed array without entries
            // makes getJSONObject throw, and the catch reports it.
            state.onClick();

            JSONObject offerJson = data.getJSONObject(0);
            long adShowingDurationInMillis = System.currentTimeMillis() - shownTime;
            String reportId = WebUtils.getReportId(offerJson);

            if (TextUtils.isEmpty(reportId)) {
              ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(getPlacement(), makeUnitKey("handle")).addParam("ow_id", offerwallId).setAction(ReportConstants.ReportAction.REPORT_ACTION_CLICK).addExtra("time_since_shown", String.valueOf(adShowingDurationInMillis)).addExtra("stickeez_position", getPositionName()).addParam("trigger", state.trigger.value()).send();
            } else {
              ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_NEW_REPORT).setAction(ReportConstants.ReportAction.REPORT_ACTION_CLICK).setReportData(reportId, "").send();
            }
          } catch (Exception e) {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
          }
        }

        @Override
        public void onOfferClick(JSONObject offer) {

          try {

            String clickUrl = getCachedValue(offer.optString("id"));

            if (!TextUtils.isEmpty(clickUrl)) {
              offer.put("click", clickUrl);
            }
          } catch (Exception e) {
            reportError(e);
          }

          // The secondary data becomes the click reason; openClickLinkWithReason ignores an empty
          // reason and does nothing when the offer has no click link.
          openClickLinkWithReason(activity, offer, campaignId, placement, WebUtils.getSecondaryData(offer));
        }

        @Override
        public void onBannerImpression(JSONObject offer) {

          OfferLauncher.trackImpression(offer);

          try {
            URLEncoder.encode(offer.optString("appId"), "UTF-8");
          } catch (Exception e) {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
          }

          if (offer != null) {
            String reportId = WebUtils.getReportId(offer);
            if (TextUtils.isEmpty(reportId)) {
              ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(getPlacement(), makeUnitKey("banner")).addParam("ow_id", offerwallId).setAction(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).setOffer(offer).addParam("trigger", state.trigger.value()).addExtra("stickeez_position", getPositionName()).send();
            } else {
              // The report data prefers secondary data and falls back to the report id.
              String reportData = !TextUtils.isEmpty(WebUtils.getSecondaryData(offer)) ? WebUtils.getSecondaryData(offer) : reportId;
              ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_NEW_REPORT).setAction(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).setReportData(reportData, WebUtils.getReferrer(offer)).send();
            }
          }
        }

        @Override
        public void onDetached() {
          try {
            // Only a directly shown stickee is hidden and detached when its view leaves the
            // window; other states ignore the event.
            if (state != null && state instanceof ShowingDirectState) {
              state.hide();
              state.detach();
            }
          } catch (Exception e) {
            reportErrorMessage(e, "onDetached");
          }
        }
      };

      // The view is built on the main thread and only if the state is still ShowingDirectState
      // when the posted runnable runs.
      MobileCore.getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          if (state instanceof ShowingDirectState) {
            rootView = (ViewGroup) activity.getWindow().getDecorView();

            // drop the view of a previous show
            if (stickeezView != null) {
              stickeezView.release();
              ((ViewGroup) activity.getWindow().getDecorView()).removeView(stickeezView);
            }

            stickeezView = new StickeezView(activity, feedListener, new ViewBridge());
            stickeezView.setContentDescription("stickeez-container");

            // API 14 and 15 draw the stickee with a software layer
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
              stickeezView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // A close image file whose decode fails is reported, but a drawable over the result is
            // still set on the view.
            if(hasCloseImage()){
              Bitmap closeButton = BitmapFactory.decodeFile(filesPath + "/" + closeFilename);
              closeButton = DisplayUtils.scaleBitmap(context, closeButton);
              if (closeButton == null) {
                reportRedirectError("Stickeez - failed to decode bitmap");
              }
              Drawable closeButtonDrawable = new BitmapDrawable(MobileCore.getAppContext().getResources(), closeButton);
              stickeezView.setCloseDrawable(closeButtonDrawable);
            }else{
              reportRedirectError("Stickeez - X button is not present");
            }

            stickeezView.setDrawables(backgroundDrawable, arrowDrawable);

            // Only banner stickees receive the feed's ads, and an empty array is not passed on.
            if (stickeezType == StickeezType.BANNER) {
              JSONArray banners = feedData.optJSONArray("ads");
              if (banners.length() > 0) {
                stickeezView.setBanners(banners);
              }
            }
            // The first known rotation is only recorded; each later change of display rotation
            // calls refreshStickeez, which hides the stickee. Sensor readings that leave the
            // display rotation unchanged are ignored, as is ORIENTATION_UNKNOWN.
            orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

              private WindowManager wm;
              private int lastRotation = -1;

              {
                wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
              }

              @Override
              public void onOrientationChanged(int orientation) {
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                  int rotation = wm.getDefaultDisplay().getRotation();

                  if (lastRotation == -1) {
                    lastRotation = rotation;
                  } else if (rotation != lastRotation) {
                    lastRotation = rotation;
                    refreshStickeez();
                  }
                }
              }
            };

            orientationListener.enable();

            // The show count is compared with the refresh cap when onConfigReceived stores a new
            // cap.
            NetworkUtils.incrementShowCount(MobileCore.AD_UNITS.STICKEEZ);
            rootView.addView(stickeezView);

            stickeezView.show();

            // autoShowDelay comes from the animation's "auto-show-delay" value, where -1 means no
            // automatic show.
            if (autoShowDelay > -1) {
              autoShowRunnable = new Runnable() {
                @Override
                public void run() {
                  // Rechecked when the delay ends, because the stickee may have been hidden
                  // meanwhile; the field is then cleared so setPaused has nothing to re-post.
                  if (state instanceof ShowingDirectState) {
                    stickeezView.autoShow();
                  }
                  autoShowRunnable = null;
                }
              };
              MobileCore.getMainHandler().postDelayed(autoShowRunnable, autoShowDelay);
            }
          }
        }
      });

      // Set here, before the posted view-building runnable runs; click reports measure
      // time_since_shown from this moment.
      shownTime = System.currentTimeMillis();

      String reportId = WebUtils.getReportId(feedData.optJSONArray("ads").optJSONObject(0));

      // Posted after the view-building runnable on the same main handler, so listeners get
      // AD_UNIT_SHOW after the view has been added.
      MobileCore.getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW, state.trigger);
        }
      });

      // The impression report covers the first ad only, using the same report id rule as clicks.
      if (TextUtils.isEmpty(reportId)) {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(getPlacement(), makeUnitKey("handle")).addParam("ow_id", offerwallId).setAction(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).addParam("trigger", state.trigger.value()).addExtra("stickeez_position", getPositionName()).send();
      } else {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_NEW_REPORT).setAction(ReportConstants.ReportAction.REPORT_ACTION_IMPRESSION).setReportData(reportId, "").send();
      }
    }

    @Override
    @JavascriptInterface
    public void onTriggerDisabled(String trigger) {
      // Marks the trigger loaded and clears ready only if it is the current trigger, resets the
      // state, removes its entry through ERROR, then dispatches for state.trigger;
      // onTriggerNotReady and onWrongTrigger follow the same order.
      markTriggerLoaded(trigger);
      setTriggerReady(trigger, false);
      state.reset();
      setTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(trigger), TriggerState.ERROR);
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_TRIGGER_DISABLED, state.trigger);
    }

    @Override
    @JavascriptInterface
    public void onFeedClosed(String flowType, String flowName) {

    }

    @JavascriptInterface
    public void onFeedData(String flowType, String flowName, String feedAsString) {

      StickeezType stickeezType = null;
      // Used for the error events when parsing fails before the feed's "trigger" value has been
      // read.
      String triggerName = MobileCore.AD_UNIT_TRIGGER.DEFAULT.value();

      try {
        JSONObject feed = new JSONObject(feedAsString);

        JSONObject stickeezJson = feed.getJSONObject("stickeez_data");
        triggerName = feed.optString("trigger");
        TriggerState pendingState = getTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(triggerName));
        if (pendingState == TriggerState.NOT_INIT) {
          // the trigger is not loading anymore, drop the feed
          return;
        }

        JSONObject action = stickeezJson.getJSONObject("action");
        // A missing type counts as "banner"; any value other than the three handled ones leaves
        // stickeezType null and throws below.
        String type = action.optString("type", "banner");
        if (type.equals("offerwall")) {

          // The interstitial page loads into webView2, and its ready() call through
          // JsInterstitialBridge supplies the loaded flag.
          String redirectionUrl = action.getString("target_url");
          ((AdWebView) webView2).loadFeed(redirectionUrl, null);
          stickeezType = StickeezType.INTERSTITIAL;
        } else if (type.equals("direct")) {

          // A direct stickee has nothing to download, so it is marked loaded at once;
          // tryShowTrigger still waits for the ready flag from the animation download.
          markTriggerLoaded(triggerName);
          tryShowTrigger(triggerName);
          prepareOfferClickUrls(feed);
          stickeezType = StickeezType.DIRECT_TO_MARKET;
        } else if (type.equals("banner")) {

          ConfigLoader.getInstance().loadBanners(feed, new BannerLoadCallback(triggerName));
          prepareOfferClickUrls(feed);
          stickeezType = StickeezType.BANNER;
        }

        // The thrown exception reaches the catch, which removes the trigger's entry, dispatches
        // LOAD_ERROR and stops before any feed data is stored.
        if (stickeezType == null) {
          throw new Exception("got unsupported stickee type:" + type);
        }

        // The feed becomes both the offerwall data and the feed data; stickeezData keeps flowType
        // as placement and flowName as campaign id for parseAnimationConfig.
        offerwallData = feed;
        feedData = feed;
        stickeezData = new StickeezData(flowType, flowName, stickeezJson.toString(), stickeezType);

      } catch (Exception e) {
        setTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(triggerName), TriggerState.ERROR);
        dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, MobileCore.AD_UNIT_TRIGGER.parse(triggerName));
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
        return;
      }

      try {
        JSONObject offer = new JSONObject(stickeezData.getData());
        // The animation is downloaded only when stickeez_data names a use-animation; without one
        // no AnimationLoadCallback is created here.
        if (!TextUtils.isEmpty(offer.optString("use-animation"))) {
          AnimationAssets.downloadAnimation(offer, filesPath, filesPath, new AnimationLoadCallback(triggerName));
        }
      } catch (Exception e) {
        // Unlike the first catch, this one removes the trigger's entry without dispatching
        // LOAD_ERROR.
        setTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(triggerName), TriggerState.ERROR);
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
      }

    }

    @Override
    @JavascriptInterface
    public void onTriggerNotReady(String trigger) {
      markTriggerLoaded(trigger);
      setTriggerReady(trigger, false);
      state.reset();
      setTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(trigger), TriggerState.ERROR);
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY, state.trigger);
    }

    @Override
    @JavascriptInterface
    public void openReportOffers(String trigger, String feedResult) {
      JSONArray results;

      try {
        results = new JSONArray(feedResult);

        String reportId = WebUtils.getReportId(results.optJSONObject(0));
        // When the first offer has no report id, all results go in one RES report; otherwise each
        // offer gets its own NEW_REPORT with its report id and referrer. Parse failures are only
        // printed.
        if (TextUtils.isEmpty(reportId)) {
          ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(placement, placement).setActionName(trigger).setOffers(results).send();
        } else {
          for (int i = 0; i < results.length(); i++) {
            JSONObject offerJson = results.optJSONObject(i);
            reportId = WebUtils.getReportId(offerJson);
            String referrer = WebUtils.getReferrer(offerJson);
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_NEW_REPORT).setActionName(trigger).setReportData(reportId, referrer).send();
          }
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    @JavascriptInterface
    public void reportFeedRequestError() {
      reportRedirectError("Failed to bring stickeez feed");

      // A failed feed request restarts the load through retryLoad, subject to its retry limit.
      retryLoad();
    }

    /***
     * A method for getting pending triggers.
     *
     * @return Pending triggers as formatted String
     */
    @Override
    @JavascriptInterface
    public String getTriggers() {
      JSONObject result = new JSONObject();

      try {
        JSONArray triggers = new JSONArray();

        // Drains the whole queue and skips empty names: a queue holding "x", "" and "y" yields
        // {"triggers":["x","y"]} and is left empty. retryLoad re-adds a trigger so it is sent
        // again.
        while (!triggerQueue.isEmpty()) {
          String trigger = triggerQueue.poll();
          if (!TextUtils.isEmpty(trigger)) {
            triggers.put(trigger);
          }
        }

        result.put("triggers", triggers);
      } catch (JSONException e) {
        reportErrorMessage(e, "FlowConnectorStickeez ## getTriggers");
      }
      return formatReturnStringValue(result.toString());
    }

    /***
     * Saves the reported feed's settings to DB.
     *
     * @param refreshRate - the reported refresh rate
     * @param refreshCap - the reported refresh cap
     * @param refreshRateMultiplier - the reported refresh rate multiplier
     * @param pauseOnTap - the reported pause on tap value
     */
    @Override
    @JavascriptInterface
    public void onConfigReceived(long refreshRate, int refreshCap, Double refreshRateMultiplier, boolean pauseOnTap) {
      NetworkUtils.setRefreshRate(MobileCore.AD_UNITS.STICKEEZ, refreshRate);
      NetworkUtils.setRefreshCap(MobileCore.AD_UNITS.STICKEEZ, refreshCap);
      NetworkUtils.setRefreshRateMultiplier(MobileCore.AD_UNITS.STICKEEZ, refreshRateMultiplier.floatValue());
      NetworkUtils.setPauseOnTap(MobileCore.AD_UNITS.STICKEEZ, pauseOnTap);

      // reset the show count when the cap drops below it
      if (refreshCap < NetworkUtils.getShowCount(MobileCore.AD_UNITS.STICKEEZ)) {
        // For example, a cap of 3 with 5 shows counted resets the count to 0, while a cap of 5
        // with 3 shows keeps it.
        NetworkUtils.setShowCount(MobileCore.AD_UNITS.STICKEEZ, 0);
      }
    }

    @Override
    @JavascriptInterface
    public void onWrongTrigger(String trigger, String feedTrigger) {
      markTriggerLoaded(trigger);
      setTriggerReady(trigger, false);
      state.reset();
      setTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(trigger), TriggerState.ERROR);

      reportRedirectError("Received feed with wrong trigger ## req: " + state.trigger.value() + " rec: " + feedTrigger);
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, state.trigger);
    }

    @Override
    @JavascriptInterface
    public void onFeedDismissed(String flowType, String flowName) {
    }
  }

  final boolean hasCloseImage(){
    // closeFilename is set only by parseAnimationConfig, from the "handle-close" animation's
    // filename.
    return !TextUtils.isEmpty(closeFilename);
  }

  /**
   * Set to the chosen animation's id in parseAnimationConfig and sent as "ow_id" in reports and
   * offer options.
   */
  String offerwallId;
  StickeezType stickeezType;

  /***
   * An instance field of the attached activity.
   */
  Activity activity;

  /**
   * feedData starts as the cached stickeez feed from initialize and is replaced by each parsed
   * feed; offerwallData is what getOfferwallJson hands to the interstitial page.
   */
  JSONObject offerwallData, feedData;

  boolean reverseAnim;
  
  InterstitialSession interstitialSession;

  OrientationEventListener orientationListener;
  private ViewGroup rootView;
  
  // shown stickee's time
  private long shownTime;
  
  /**
   * Passed to JsInterstitialBridge's base class; it reads the field on each call, so the bridge
   * sees sessions replaced in handleAnchorClick.
   */
  private JsBridge.SessionProvider jsHost = new JsBridge.SessionProvider() {
    @Override
    public final InterstitialSession getInterstitialSession() {
      return interstitialSession; }
  };

  /**
   * Built by loadAnimations, which recycles the previous frames before loading new ones.
   */
  AnimationDrawable idleAnimation, upAnimation, outAnimation;
  private Drawable arrowDrawable;

  // delay before the stickee is shown automatically, -1 for none
  private long autoShowDelay = -1;
  /**
   * Private and reset only in initialize; each retryLoad call increments it, and the fourth call
   * gives up.
   */
  private int retryCount;
  Runnable autoShowRunnable;
  protected StickeezView stickeezView;
  private StickeezView.Listener feedListener;
  
  // pending layout request
  boolean pendingLayout = false;
  View anchorView;
  private int anchorId = -1;
  
  // 'is view on right side' traits
  private boolean pendingPositionCheck = false;
  /**
   * Cached answer of isRightSide, recomputed while pendingPositionCheck is set.
   */
  private boolean positionRight = false;
  
  private String closeFilename;
  
  // custom position of stickee
  boolean pendingPosition = false;
  /**
   * Used for the side and the position name only while no anchor view is set.
   */
  MobileCore.EStickeezPosition position = MobileCore.EStickeezPosition.BOTTOM_LEFT;


  private int animationFps;
  private StickeezData stickeezData;
  /**
   * Receives callbacks from the session built in handleAnchorClick; clicked offers take their
   * reason from the secondary data, or else from the report id.
   */
  private InterstitialSession.Listener interstitialListener = new InterstitialSession.Listener() {

    @Override
    public void onOfferClicked(Context context, JSONObject offerJsonObj, String refNumber, String impressionUri, OfferOptions baseOptions) {
      baseOptions.trigger = state.trigger;
      baseOptions.putExtra("ow_id", offerwallId);
      baseOptions.putExtra("stickeez_position", getPositionName());
      baseOptions.reason = !TextUtils.isEmpty(WebUtils.getSecondaryData(offerJsonObj)) ?
        WebUtils.getSecondaryData(offerJsonObj) :
        WebUtils.getReportId(offerJsonObj);

      openOfferPage((Activity) context, offerJsonObj, refNumber, impressionUri, baseOptions);
    }
    
    @Override
    public void onShown(InterstitialSession session) {
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW, state.trigger);
    }
    
    @Override
    public void onDismissed(InterstitialSession session) {
      // Hides the state first, then destroys the session and drops it, so getInterstitialSession
      // returns null afterwards.
      state.hide();
      interstitialSession.destroy();
      interstitialSession = null;
    }
    
    @Override
    public void onShowError(InterstitialSession session) {
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW_ERROR, state.trigger);
      reportAdUnitError(ReportConstants.AdUnitAction.SHOW, state.trigger);
    }
  };
  private BaseWebView webView2;
  private NinePatchDrawable backgroundDrawable;

  /*
   * state of each trigger, by trigger name
   */
  HashMap triggerStates =
    new HashMap<String, TriggerState>();

  /*
   * triggers awaiting fetch
   */
  private final LinkedBlockingQueue<String> triggerQueue =
    new LinkedBlockingQueue<String>();

  /**
   * The current StickeezState; it starts as IdleState and is replaced through
   * StateBridge.applyState.
   */
  StickeezState state;

  private static StickeezManager instance;

  private StickeezManager() {
    state = new IdleState(new StateBridge());
  }

  /***
   * Gets, initializes if necessary, and returns the SDK StickeezMnager
   * instance.
   *
   * @return the SDK StickeezMnager instance
   */
  public static StickeezManager getInstance() {
    // The instance is created on the first call and reused on every later call.
    if (instance == null) {
      instance = new StickeezManager();
    }

    return instance;
  }

  /**
   * Lets StickeezHideTask, outside this class, reach the private setTriggerState.
   */
  static void changeTriggerState(StickeezManager manager, MobileCore.AD_UNIT_TRIGGER trigger, TriggerState triggerState) {
    manager.setTriggerState(trigger, triggerState);
  }

  static void stopStickeezSession(StickeezManager manager) {
    // Stops the STICKEEZ ad unit through the shared SessionManager.
    SessionManager.getInstance().stopAdUnit(MobileCore.AD_UNITS.STICKEEZ);
  }

  /***
   * Hides the shown stickee on the UI thread.
   */
  static void hideAll(StickeezManager manager) {
    MobileCore.getMainHandler().post(new StickeezHideTask(manager));
  }

  /***
   * Initializes the Stickez Elements
   */
  @Override
  protected final void initialize() {

    // Registers for lifecycle and session events, resets the retry count and state, marks the unit
    // expired, reloads the cached feed, then builds webView2 with the interstitial bridge, an
    // error client and this JS error listener.
    super.initialize();

    SessionManager.getInstance().register(this);
    // loads made before the session opened wait in the queue until it opens or fails
    SessionManager.getInstance().addListener(new SessionManager.Listener() {
      @Override
      public void onSessionError() {
        flushCallbacks(false);
      }

      @Override
      public void onSessionResumed() {
        flushCallbacks(true);
      }
    });

    retryCount = 0;

    // Starting expired makes showTrigger report NOT_READY and stops tryShowTrigger's prepared
    // callback from marking READY_TO_SHOW while NetworkUtils reports the unit expired.
    WebUtils.setAdUnitExpired(MobileCore.AD_UNITS.STICKEEZ, true);

    state.reset();
    feedData = ConfigLoader.getInstance().getFeed("stickeez-feed");

    // webView2 is an AdWebView, which the casts in this class depend on.
    webView2 = new AdWebView(context);

    final JsInterstitialBridge bridge = new JsInterstitialBridge();

    // report load errors of the web view to the bridge
    WebViewClient errorClient = new WebViewClient() {

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
                                  String failingUrl) {

        bridge.handleErrorState();
      }
    };

    webView2.setJsBridge(bridge);
    webView2.setWebViewClient(errorClient);
    webView2.setJsErrorListener(this);
  }

  @Override
  final int getMaxTriggersPerLoad() { return 1; }

  /***
   * A method for setting the anchor that the stickeez will follow.
   *
   *  @param activity - the attached activity
   *
   *  @param anchorId - resource id of a View used to determine
   *                    by which side stickez should align itself
   */
  @SuppressLint("NewApi")
  public final void setPositionAnchor(Activity activity, int anchorId) {
    // An id of -1 clears the anchor and returns to BOTTOM_LEFT. An id not found in the decor view
    // leaves anchorView null, so isRightSide and getPositionName fall back to position.
    pendingPosition = true;
    pendingPositionCheck = true;
    anchorView = null;
    this.anchorId = anchorId;
    
    if (this.anchorId == -1) {
      // reset to the default position
      position = MobileCore.EStickeezPosition.BOTTOM_LEFT;
    } else {
      rootView = (ViewGroup) activity.getWindow().getDecorView();
      anchorView = rootView.findViewById(this.anchorId);

      if (anchorView != null) {
        // An anchor of 0 x 0 has not been laid out yet, so its location is unusable until the
        // first layout pass.
        if (anchorView.getHeight() == 0 && anchorView.getWidth() == 0) {

          // the anchor is not laid out yet, wait for the layout pass
          state.waitForLayout();

          anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

              if (pendingLayout) {
                state.prepare(null);
              }

              ViewTreeObserver obs = anchorView.getViewTreeObserver();
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself after its first call so it runs once; the removal
                // method was renamed in API 16, hence the version check.
                obs.removeOnGlobalLayoutListener(this);
              } else {
                obs.removeGlobalOnLayoutListener(this);
              }
            }

          });
        } else if (pendingLayout) {
          state.prepare(null);
        }
      }
    }
  }
  
  /**
   * Shows the ad unit for a given trigger if it's ready
   *
   * @param activity mobileCore Activity
   * @param adUnitTrigger trigger the flow will listen to
   */
  public final synchronized void showTrigger(Activity activity, MobileCore.AD_UNIT_TRIGGER adUnitTrigger) {

    // Checks run in order: offline gives SHOW_ERROR, expired gives NOT_READY, a trigger already
    // SHOWING gives ALREADY_SHOWING, and not ready gives SHOW_ERROR; only then does the show
    // start.
    if (!ConnectivityUtils.isOnline(MobileCore.getAppContext())) {
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW_ERROR, adUnitTrigger);
      Logger.log(String.format("mobileCore SDK: Failed to show %s trigger %s | No internet connection", MobileCore.AD_UNITS.STICKEEZ, WebUtils.triggerName(adUnitTrigger)), 3);
    } else if (NetworkUtils.isAdUnitExpired(MobileCore.AD_UNITS.STICKEEZ, true)) {
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY, adUnitTrigger);
    } else if (getTriggerState(adUnitTrigger) == TriggerState.SHOWING) {
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_ALREADY_SHOWING, adUnitTrigger);
    } else if (!isReadyFor(adUnitTrigger)) {
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW_ERROR, adUnitTrigger);
      Logger.log(String.format("mobileCore SDK: Failed to show %s trigger %s | Ad unit is not ready", MobileCore.AD_UNITS.STICKEEZ, WebUtils.triggerName(adUnitTrigger)), 3);
    } else {

      setTriggerState(adUnitTrigger, TriggerState.SHOWING);
      // Stored before state.show() because building the view and reading window flags use this
      // activity.
      this.activity = activity;
      state.show();
    }
  }

  /**
   * Loads the given triggers, unless a stickee is on screen.
   *
   * @param triggers the triggers to load
   */
  @Override
  public final boolean hasLoadedTriggers(MobileCore.AD_UNIT_TRIGGER... triggers) {

    // While on screen or dismissing, the load is refused: LOAD_ERROR is dispatched for all
    // triggers and true is returned without asking the base class.
    if ((state instanceof ShowingDirectState ||
          state instanceof ShowingInterstitialState ||
          state instanceof DismissingState)) {

      Logger.log(String.format("mobileCore SDK: Failed to load %s trigger %s | it is not possible to load %s while it is showing on screen. You can load on %s AD_UNIT_DISMISSED event (using the Ad Unit Event Listener)",
                MobileCore.AD_UNITS.STICKEEZ,
                WebUtils.triggerNames(triggers),
                MobileCore.AD_UNITS.STICKEEZ,
                MobileCore.AD_UNITS.STICKEEZ),
        3);

      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, triggers);
      return true;
    }

    return super.hasLoadedTriggers(triggers);
  }

  /***
   * A method for firing the stickeez manager.
   *
   * @param triggers - the triggers which we ask the stickeez manager to load for
   *                  the purpose of showing an ad in response to them.
   */
  @Override
  protected final void loadAdUnit(final MobileCore.AD_UNIT_TRIGGER... triggers) {
    // The work waits in the base class's callback queue until the session is ready or fails.
    enqueueCallback(new ReadyListener() {
      @Override
      public void onReady() {

        boolean allowSessionStart = false;

        // Any NOT_INIT trigger first clears all queued triggers and trigger states; for example,
        // loading B while A is READY_TO_SHOW drops A's entry.
        for (MobileCore.AD_UNIT_TRIGGER adUnitTrigger : triggers) {
          TriggerState pendingStickeezTriggerState = getTriggerState(adUnitTrigger);
          if (pendingStickeezTriggerState == TriggerState.NOT_INIT) {
            triggerQueue.clear();
            triggerStates.clear();

            break;
          }
        }

        for (MobileCore.AD_UNIT_TRIGGER adUnitTrigger : triggers) {
          // This local shadows the state field, so the field is reached below as
          // StickeezManager.this.state.
          TriggerState state = getTriggerState(adUnitTrigger);

          switch (state) {

            case NOT_INIT:
              setTriggerState(adUnitTrigger, TriggerState.LOADING);

              triggerQueue.add(adUnitTrigger.value());

              // The state is reset and retargeted to the new trigger, so late callbacks for older
              // triggers fail the trigger match.
              StickeezManager.this.state.reset();
              StickeezManager.this.state.trigger = adUnitTrigger;

              // Loaded and ready start false. tryShowTrigger needs both, so showing waits until
              // the feed's and the animation's callbacks set them.
              setTriggerReady(adUnitTrigger.value(), false);
              allowSessionStart = true;

              break;
            case LOADING:
              dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_ALREADY_LOADING, adUnitTrigger);
              break;

            case SHOWING:
              dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, adUnitTrigger);
              break;

            case READY_TO_SHOW:
              dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY, adUnitTrigger);
              break;

            default:
              break;
            }
          }

          // The session is marked loading only when at least one trigger actually started loading.
          if (allowSessionStart) SessionManager.getInstance().markLoading(getConfig().getAdUnits());
      }

      @Override
      public void onNotReady() {
        // Only the first trigger gets the LOAD_ERROR event.
        dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, triggers[0]);
      }
    });
  }

  @Override
  protected final AdUnitConfig getConfig() {
    return new AdUnitConfig(MobileCore.AD_UNITS.STICKEEZ, "STICKEEZ_assets", "stickeez-feed", new FlowConnector());
  }

  /***
   * A getter for the interstitial session.
   * 
   * @return The stickeez interstitial session.
   */
  @Override
  public final InterstitialSession getInterstitialSession() {
    return interstitialSession;
  }

  /***
   * @return true if the given trigger is loaded and ready to show.
   */
  public final boolean isReadyFor(MobileCore.AD_UNIT_TRIGGER trigger) {
    // Requires the trigger to be the current one, the state to be ReadyState and the show cap not
    // to be reached.
    return state.trigger.equals(trigger) &&
      state instanceof ReadyState &&
      !NetworkUtils.isCapReached(MobileCore.AD_UNITS.STICKEEZ);
  }

  @Override
  protected final boolean isReady() {
    // True only while the state is IdleState.
    return state instanceof IdleState;
  }

  /**
   * A getter for the campaign key of the current stickee type.
   */
  @Override
  protected final String getCampaignId() {

    String type = "";
    // Picks the unit-key suffix for the current type: with campaignId "c", a BANNER stickee gives
    // "c_banner" and a direct one gives "c_handle".
    switch (stickeezType) {
      case DIRECT_TO_MARKET:
        type = "handle";
        break;
      case INTERSTITIAL:
        type = "offerwall";
        break;
      case BANNER:
        type = "banner";
        break;
      default:
        break;
    }

    return makeUnitKey(type);
  }

  final String makeUnitKey(String keyType) {
    // Joins the campaign id and suffix with an underscore, e.g. "c" and "offerwall" give
    // "c_offerwall".
    return campaignId + "_" + keyType;
  }

  /***
   * A getter for the position name. The position can be either right or left.
   * 
   * @return RIGHT if stickez is positioned on right, or LEFT otherwise
   */
  final String getPositionName() {

    String result;
    // Without an anchor the enum name is used, e.g. "BOTTOM_LEFT"; with one, only "RIGHT" or
    // "LEFT".
    if (anchorView == null) {
      result = position.toString();
    } else {
      result = isRightSide() ? "RIGHT" : "LEFT";
    }

    return result;
  }

  private synchronized void setState(StickeezState newState) {
    state = newState;

    // Entering DismissingState while the unit is expired dispatches NOT_READY and marks the unit
    // expired again.
    if (newState instanceof DismissingState &&
      NetworkUtils.isAdUnitExpired(MobileCore.AD_UNITS.STICKEEZ, false)) {

      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY, state.trigger);
      WebUtils.setAdUnitExpired(MobileCore.AD_UNITS.STICKEEZ, true);
    }
  }

  /*
   * trigger state info - one state per trigger name; ERROR removes the entry
   */
  private synchronized void setTriggerState(MobileCore.AD_UNIT_TRIGGER trigger, TriggerState triggerState) {
    String triggerName = trigger.value();

    if (triggerState == TriggerState.ERROR) {
      triggerStates.remove(triggerName);
    } else {
      triggerStates.put(triggerName, triggerState);
    }

  }

  private TriggerState getTriggerState(MobileCore.AD_UNIT_TRIGGER trigger) {
    String triggerName = trigger.value();

    TriggerState state;
    // Reads under the same lock as setTriggerState; a missing entry becomes NOT_INIT.
    synchronized (this) {
      state = (TriggerState) triggerStates.get(triggerName);
      if (state == null) {
        state = TriggerState.NOT_INIT;
      }
    }

    return state;
  }

  /***
   * Reports that the user closed the stickee.
   */
  private void reportNoThanks(String closeSource) {
    // Reads the first ad's report id; with none, a RES report is keyed by the handle key for a
    // "handle" source or getCampaignId otherwise. With one, a NEW_REPORT carries the referrer and,
    // for sources other than "handle", the secondary data in place of the report id.
    JSONObject offerJson = null;
    String secondaryData = null;
    String referrer = null;
    try {
      JSONArray data = feedData.optJSONArray("ads");
      if (data != null) {
        offerJson = data.optJSONObject(0);
        if (offerJson != null) {
          secondaryData = WebUtils.getReportId(offerJson);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      secondaryData = null;
    }

    boolean isDtmAd = "handle".equals(closeSource);

    if (TextUtils.isEmpty(secondaryData)) {
      String pendingStickeez = isDtmAd ? makeUnitKey("handle") : getCampaignId();
      ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(getPlacement(), pendingStickeez).
        addParam("ow_id", offerwallId).setAction(ReportConstants.ReportAction.REPORT_ACTION_NO_THANKS).
        addParam("trigger", state.trigger.value()).addExtra("stickeez_position", getPositionName()).send();
    } else {
      if (offerJson != null) {
        referrer = WebUtils.getReferrer(offerJson);
        if (!isDtmAd) {
          secondaryData = WebUtils.getSecondaryData(offerJson);
        }
      }
      ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_NEW_REPORT).
        setReportData(secondaryData, referrer).setAction(ReportConstants.ReportAction.REPORT_ACTION_NO_THANKS).send();
    }
  }

  private void setTriggerReady(String trigger, boolean ready) {
    // Applies only to the current trigger, so results for older triggers are ignored;
    // markTriggerLoaded uses the same check.
    if (state.trigger.value().equals(trigger)) {
      state.ready = ready;
    }
  }

  private void markTriggerLoaded(String trigger) {
    if (state.trigger.value().equals(trigger)) {
      state.loaded = true;
    }
  }

  private boolean parseAnimationConfig() {

    boolean animationLoaded = false;

    try {

      JSONObject animationObject = null;
      JSONObject config = new JSONObject(stickeezData.getData());

      int animationFps;
      String animationIndex, animationFolder, animationName;
      String closeName = "";
      boolean shouldFlip = false;

      animationIndex = config.getString("use-animation");

      // On the right side, a use-animation-right entry replaces the default and is mirrored only
      // if it says is-flippable; without one the default animation is mirrored. The left side is
      // never mirrored.
      if (isRightSide()) {
        if (config.has("use-animation-right")) {
          animationIndex = config.getString("use-animation-right");
          JSONObject animation = AnimationAssets.getAnimation(config, animationIndex);
          shouldFlip = animation.optBoolean("is-flippable", false);
        } else {
          shouldFlip = true;
        }
      }

      animationObject = AnimationAssets.getAnimation(config, animationIndex);
      animationFps = animationObject.getInt("animation-fps");
      animationFolder = animationObject.getString("filename");
      // The archive name becomes the folder name, e.g. "anim.zip" gives folder "anim" under
      // filesPath.
      animationFolder = animationFolder.replace(".zip", "");

      animationName = animationObject.getString("id");
      long autoShowDelay = animationObject.optLong("auto-show-delay",
          -1L);
      boolean reverseAnim = animationObject.optBoolean("reverse_anim", false);

      JSONObject stickee = AnimationAssets.getAnimation(config,
          "handle-close");

      if (stickee != null) {
        closeName = stickee.optString("filename", "");
      }

      File animations = new File(filesPath + "/" + animationFolder);

      // verify folder content.
      animationLoaded = false;
      File[] files = animations.listFiles();
      // listFiles returns null for a missing folder, which counts as not loaded, as does an empty
      // one.
      if (files != null && files.length > 0) {
        placement = stickeezData.getPlacement();
        campaignId = stickeezData.getFlowName();
        stickeezType = stickeezData.getType();
        this.autoShowDelay = autoShowDelay;
        this.reverseAnim = reverseAnim;

        closeFilename = closeName;

        this.animationFps = animationFps;

        offerwallId = animationName;

        animationLoaded = loadAnimations(animations.getAbsolutePath(), shouldFlip);
      } else {
        animationLoaded = false;
      }

    } catch (Exception e) {
      ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
      Logger.log("Stickeez: Error switching animation", 3);
      return false;
    }

    return animationLoaded;
  }

  private synchronized void tryShowTrigger(String trigger) {

      // Requires the current trigger with both ready and loaded set, so it proceeds on whichever
      // setter runs last.
      if (state.trigger.value().equals(trigger)
          && state.ready
          && state.loaded) {

        // An interstitial whose page failed to load falls back to the raw stickeez data with the
        // whole feed as offerwall data, and the load is retried rather than prepared.
        if (stickeezData.getType() == StickeezType.INTERSTITIAL &&
            ((AdWebView) webView2).hasLoadError()) {

          stickeezData = new StickeezData(placement, campaignId,
              feedData.optString("stickeez_data"),
              stickeezType);

          offerwallData = feedData;

          retryLoad();

        } else {
          state.prepare(new StickeezState.PreparedListener() {
            @Override
            public void onPrepared() {
              // The trigger becomes READY_TO_SHOW and AD_UNIT_READY is dispatched only if the unit
              // is no longer expired when preparation finishes.
              if (!NetworkUtils.isAdUnitExpired(MobileCore.AD_UNITS.STICKEEZ, true)) {
                setTriggerState(state.trigger, TriggerState.READY_TO_SHOW);
                dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY, state.trigger);
              }
            }
          });
        }
      }
  }

  /***
   * A method for refreshing the SDK Stickeez Controller.
   */
  public final synchronized void refreshStickeez() {
    // Called when the display rotation changes; only hides the current state.
    state.hide();
  }

  /***
   * A setter for the user selected stickeez position.
   *
   * @param position the user selected position.
   */
  public final void setPosition(MobileCore.EStickeezPosition position) {
    pendingPosition = true;
    pendingPositionCheck = true;
    anchorView = null;
    this.position = position;
    // Preparation runs again only when a stickee is already ready, so the new position applies
    // before it is shown.
    if (this.state != null && this.state instanceof ReadyState) {
      state.prepare(null);
    }
  }
  
  /***
   * A method for determining whether stickeez should display on right side.
   * The result depends on the anchor view, or on the selected position when there is none.
   * 
   * @return true if the stickee is on the right side
   */
  final boolean isRightSide() {
      // With an anchor, the answer is cached until the next position or anchor change: screen
      // width 1080 and an anchor at x=700, width 200, give centre 800 > 540, so right. Without
      // one, the position is checked again on every call.
      if (pendingPositionCheck) {
        positionRight = false;

        if (anchorView != null) {
          int[] location = new int[2];
          anchorView.getLocationInWindow(location);
          int anchorWidth = anchorView.getWidth();
          int anchorCenter = location[0] + anchorWidth / 2;

          if (anchorCenter > WebUtils.getScreenWidth(context) / 2) {
            positionRight = true;
          }

          pendingPositionCheck = false;
        } else {
          if (position == MobileCore.EStickeezPosition.BOTTOM_RIGHT || 
              position == MobileCore.EStickeezPosition.TOP_RIGHT || position == MobileCore.EStickeezPosition.MIDDLE_RIGHT)
            positionRight = true;
        }
      }

      return positionRight;
  }

  /***
   * A getter for the IS SHOWING STICKEEZ.
   * 
   * @return True if showing, false otherwise.
   */
  // checks current state
  public final boolean isShowingInterstitial() {
    return state instanceof ShowingInterstitialState;
  }
  
  /***
   * A getter for the IS SHOWING STICKEEZ DIRECT state.
   * 
   * @return True if showing, false otherwise.
   */
  // checks current state
  public final boolean isShowingDirect() {
    return state instanceof ShowingDirectState;
  }

  @Override
  public final void onResume() {
    setPaused(false);
  }
  
  @Override
  public final void onPause() {
    setPaused(true);
  }

  /***
   * While paused, a pending auto show waits; it runs its full delay after the resume.
   */
  private void setPaused(boolean paused) {
    // Pausing only removes the callback; the runnable stays in autoShowRunnable, so resuming posts
    // it again with the full delay.
    if (autoShowRunnable != null) {
      MobileCore.getMainHandler().removeCallbacks(autoShowRunnable);
      if (!paused) MobileCore.getMainHandler().postDelayed(autoShowRunnable, autoShowDelay);
    }
  }
  
  @Override
  public final void onJsError(WebView webView, String message, int lineNum) {
    reportRedirectError("StickeezManager ## onJSError ## error " + message + " line " + lineNum);
    // Script errors in webView2 are reported and restart the load through retryLoad.
    retryLoad();
  }

  private boolean loadAnimations(String animationsFolder,
                                 boolean shouldFlipLtr) {

    boolean animationExists = false;

    // The previous frames are recycled first, so a failed load below leaves the old animations
    // unusable.
    AdTracker.recycle(idleAnimation);
    AdTracker.recycle(upAnimation);
    AdTracker.recycle(outAnimation);

    String prefix = animationsFolder;

    try {
      idleAnimation =
          AdTracker.loadAnimation(prefix + "/idle", animationFps,
            shouldFlipLtr);

      // The idle animation loops, while up and out play once.
      idleAnimation.setOneShot(false);

      upAnimation =
        AdTracker.loadAnimation(prefix + "/up", animationFps, shouldFlipLtr);
      upAnimation.setOneShot(true);
      
      outAnimation =
        AdTracker.loadAnimation(prefix + "/out", animationFps, shouldFlipLtr);
      outAnimation.setOneShot(true);

      // API 10 and lower start the up animation right away
      if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
        upAnimation.start();
      }

      Bitmap arrowBitmap = BitmapFactory.decodeFile(prefix + "/arrow.png");
      arrowDrawable = new BitmapDrawable(MobileCore.getAppContext().getResources(), arrowBitmap);

      Bitmap bgBitmapSrc = BitmapFactory.decodeFile(prefix + "/drawable-" +
          WebUtils.getDensityFolderName() + "/bg.9.png");
      byte[] chunk = bgBitmapSrc.getNinePatchChunk();
      // A background that is not a valid nine-patch leaves backgroundDrawable at its previous
      // value.
      if (NinePatch.isNinePatchChunk(chunk)) {
        backgroundDrawable = new NinePatchDrawable(MobileCore.getAppContext().getResources(), bgBitmapSrc, chunk, new Rect(), null);
      }


      // Reached only if every load succeeded; exceptions and out-of-memory errors are reported and
      // leave the result false.
      animationExists = true;
    } catch (Exception e) {
      ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
    } catch (OutOfMemoryError oom){
      ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setMessage("Out of memory - stickeez").send();
    }

    return animationExists;
  }

  final boolean retryLoad() {

    // No retry while the stickee is on screen or dismissing; false is returned without counting.
    if (state instanceof ShowingDirectState ||
        state instanceof ShowingInterstitialState ||
        state instanceof DismissingState) {

      return false;
    }

    retryCount++;
    // The first three calls retry; the fourth removes the trigger's entry, dispatches LOAD_ERROR
    // and reports a load error.
    if (retryCount <= 3) {
      String pendingTrigger = state.trigger.value();
      setTriggerReady(pendingTrigger, false);

      // Re-queued so that getTriggers sends it again on the next session request.
      triggerQueue.add(pendingTrigger);

      resetSession();
      return true;
    } else {
      setTriggerState(state.trigger, TriggerState.ERROR);
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, state.trigger);
      reportAdUnitError(ReportConstants.AdUnitAction.LOAD, state.trigger);
      return false;
    }
  }

  protected final void openClickLink(Activity activity, JSONObject offer, String reportRef,
                               String type) {
    openClickLinkWithReason(activity, offer, reportRef, type, null);
  }

  protected final void openClickLinkWithReason(Activity activity, JSONObject offer, String reportRef,
                                         String type, String reason) {

    String pendingLink = offer.optString("click");
    OfferOptions baseOptions = new OfferOptions();

    baseOptions.putExtra("ow_id", offerwallId);
    baseOptions.putExtra("stickeez_position", getPositionName());
    baseOptions.trigger = state.trigger;
    if (!TextUtils.isEmpty(reason)) {
      baseOptions.reason = reason;
    }

    // Nothing happens without a click link; otherwise the stickee hides, the offer page opens with
    // ow_id, position, trigger and any reason, and AD_UNIT_CLICK is dispatched.
    if (!TextUtils.isEmpty(pendingLink)) {
      state.hide();
      openOfferPage(activity, offer, reportRef, type, baseOptions);
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_CLICK, state.trigger);
    }
  }
}
