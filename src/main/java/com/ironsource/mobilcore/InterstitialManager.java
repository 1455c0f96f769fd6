/*
 * Manages interstitial ads per trigger, tracking each trigger name's state in triggerStates as it
 * moves from NOT_INIT to LOADING, then READY_TO_SHOW, then SHOWING, and back. Loading queues
 * trigger names in pendingTriggers, which the flow script drains through
 * FlowConnectorInterstitial.getTriggers. The script then caches each trigger's feed in feedCache
 * and loads it into that trigger's AdWebView from offerwallLoader. The view's
 * JSInterstitialBridge.ready call marks the trigger ready and starts any show that was waiting for
 * it. showInterstitial acts on the current state, creating an InterstitialSession whose onShown
 * and onDismissed callbacks update the state, and a 10-second main-thread timeout fails a show
 * that is still waiting. The pendingWebShow and feedCache maps are created in initialize.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one shared instance listens to its own sessions and to SessionManager, and serves as the
 * session provider that each JsBridge is built with.
 */
final class InterstitialManager extends BaseFlowAdUnit
  implements InterstitialSession.Listener, JsBridge.SessionProvider, SessionManager.Listener
{
  /**
   * Created lazily by getInstance; the constructor is private.
   */
  private static InterstitialManager instance;
  /**
   * Session most recently created for display. Each show attempt destroys it and replaces it, and
   * both inner bridges read it.
   */
  InterstitialSession showFlow;
  /**
   * True when showInterstitial got a null trigger and fell back to noneTrigger. This picks the
   * load-then-show path, makes onDismissed put the trigger back to READY_TO_SHOW instead of
   * NOT_INIT, and makes a started show call resetSession.
   */
  boolean oldStyleShow = false;
  /**
   * Maps a trigger value to its state. A missing key reads as NOT_INIT, and setting ERROR removes
   * the key, after which getTriggerState reports NOT_INIT for that trigger.
   */
  HashMap<String, TriggerState> triggerStates = new HashMap();
  /**
   * Trigger names waiting to be handed to the flow script: loadInterstitial and resetSession add
   * to it and getTriggers empties it. The blocking queue lets the JavaScript bridge thread poll
   * while other threads add.
   */
  private final LinkedBlockingQueue<String> pendingTriggers = new LinkedBlockingQueue();
  /**
   * Old-style show request saved until a feed is loaded; onLoadFeed or onLoadFeedFlow replays it
   * once and then clears it.
   */
  private PendingShow pendingShow;
  /**
   * Holds the AdWebView for each trigger value. It is created on the first loadInterstitial, so
   * isReadyToShow returns false before any load.
   */
  private OfferwallLoader offerwallLoader;
  /**
   * JSON map from trigger value to true for shows waiting on their ad. Whichever of ready and the
   * timeout sees the flag first removes it, so only one of them acts on it.
   */
  private JSONObject pendingWebShow;
  /**
   * Feed JSON for each trigger value. cacheFeed writes it, getFeedUniqId and getOfferwallJson read
   * it, and removeTrigger deletes from it.
   */
  private JSONObject feedCache;
  /**
   * The timeout currently posted on the main handler, kept so that it can be removed.
   * startShowTimeout cancels any earlier one first, so at most one is pending.
   */
  private Runnable showTimeoutRunnable;

  private InterstitialManager()
  {
  }

  // Marks the trigger as waiting to be shown and fails the show if it is still pending after 10 seconds.
  private void startShowTimeout(final Activity paramActivity, final CallbackResponse paramCallbackResponse, final MobileCore.AD_UNIT_TRIGGER paramPageTrigger, final MobileCore.AD_UNIT_TRIGGER paramShowTrigger)
  {
    // Paired with an AdTracker.end call in the timeout branch below, or in ready once the waiting
    // show is handled.
    AdTracker.begin(paramActivity);
    try
    {
      // The flag is keyed by the page trigger because ready looks it up by its web view's trigger
      // id. The show trigger is only used for callbacks and events.
      this.pendingWebShow.put(paramPageTrigger.value(), true);
    }
    catch (Exception localException)
    {
      reportErrorMessage(localException, "InterstitialManager ## showInterstitial ## state loading");
    }
    // Removing any earlier timeout means a second request replaces the first one's deadline
    // instead of adding another.
    cancelShowTimeout();
    this.showTimeoutRunnable = new Runnable()
    {
      @Override
      public final void run()
      {
        try
        {
          String str = paramPageTrigger.value();
          // If ready has already taken the flag, the show went ahead and this timeout does
          // nothing.
          if (InterstitialManager.this.pendingWebShow.optBoolean(str, false))
          {
            InterstitialManager.this.pendingWebShow.remove(str);
            AdTracker.end();
            // moveToErrorState only sends its report when the trigger is not ready or showing.
            InterstitialManager.this.moveToErrorState(paramShowTrigger);
            InterstitialManager.this.notifyShowError(paramShowTrigger, paramCallbackResponse, CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR, "show interstitial timeout " + str + " state " + String.valueOf(InterstitialManager.this.getTriggerState(paramShowTrigger)));
            // Setting ERROR drops the page trigger's state and cached feed, and the loader is then
            // told to discard what it holds for that trigger.
            InterstitialManager.this.setTriggerState(paramPageTrigger, TriggerState.ERROR);
            InterstitialManager.this.offerwallLoader.discard(str);
          }
        }
        catch (Exception localException)
        {
          InterstitialManager.this.reportErrorMessage(localException, " InterstitialManager ## showInterstitial ## mPendingShowRunnable");
        }
      }
    };
    // Posted on the main handler, so the check runs on the UI thread after 10000 ms.
    MobileCore.getMainHandler().postDelayed(this.showTimeoutRunnable, 10000L);
  }

  /**
   * Notifies in a fixed order: the caller's callback if there is one, then listeners, then a
   * redirect error report only when a message is given, and finally an ad unit SHOW error report
   * every time.
   */
  private void notifyShowError(MobileCore.AD_UNIT_TRIGGER paramAD_UNIT_TRIGGER, CallbackResponse paramCallbackResponse, CallbackResponse.TYPE paramTYPE, String paramString)
  {
    if (paramCallbackResponse != null)
      paramCallbackResponse.onConfirmation(paramAD_UNIT_TRIGGER, paramTYPE);
    dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW_ERROR, paramAD_UNIT_TRIGGER);
    if (!TextUtils.isEmpty(paramString))
      reportRedirectError(paramString);
    reportAdUnitError(ReportConstants.AdUnitAction.SHOW, paramAD_UNIT_TRIGGER);
  }

  /**
   * NOT_INIT also drops the trigger's cached feed and is then stored. ERROR drops both the stored
   * state and the cached feed. Any other state is just stored. The method is synchronized on the
   * manager, as getTriggerState is.
   */
  private synchronized void setTriggerState(MobileCore.AD_UNIT_TRIGGER paramAD_UNIT_TRIGGER, TriggerState paramTriggerState)
  {
    String str = paramAD_UNIT_TRIGGER.value();
    if (paramTriggerState == TriggerState.NOT_INIT)
      removeTrigger(str);
    if (paramTriggerState == TriggerState.ERROR)
    {
      this.triggerStates.remove(str);
      removeTrigger(str);
    }
    else
    {
      this.triggerStates.put(str, paramTriggerState);
    }
  }

  /**
   * Callers treat a null result as a show error.
   */
  private AdWebView getAdUnit(MobileCore.AD_UNIT_TRIGGER paramAD_UNIT_TRIGGER)
  {
    return this.offerwallLoader.find(paramAD_UNIT_TRIGGER.value());
  }

  /**
   * Unknown triggers come back as NOT_INIT rather than null.
   */
  private synchronized TriggerState getTriggerState(MobileCore.AD_UNIT_TRIGGER paramAD_UNIT_TRIGGER)
  {
    String str = paramAD_UNIT_TRIGGER.value();
    TriggerState localTriggerState = this.triggerStates.get(str);
    if (localTriggerState == null)
      localTriggerState = TriggerState.NOT_INIT;
    return localTriggerState;
  }

  /**
   * Removing a key that is absent from a JSONObject has no effect.
   */
  private void removeTrigger(String paramString)
  {
    this.feedCache.remove(paramString);
  }

  // Reports the first two calling methods of this package that led to the error state.
  private void moveToErrorState(MobileCore.AD_UNIT_TRIGGER paramAD_UNIT_TRIGGER)
  {
    int reported = 0;
    // A trigger that is ready or showing produces no report.
    if (!isReadyToShow(paramAD_UNIT_TRIGGER))
    {
      StackTraceElement[] arrayOfStackTraceElement = Thread.currentThread().getStackTrace();
      // Fallback text used when no frame belongs to this package.
      String callers = arrayOfStackTraceElement[1].getClassName();
      try
      {
        for (StackTraceElement localStackTraceElement : arrayOfStackTraceElement)
        {
          String className = localStackTraceElement.getClassName();
          if ((className != null) && (className.contains(getClass().getPackage().getName())))
          {
            // The first match replaces the fallback, and matches are joined with no separator,
            // giving for example "method: a:10method: b:20". Frames are scanned from the innermost
            // outward, so moveToErrorState's own frame is the first match and its nearest caller
            // in the package is the second.
            if (reported == 0)
              callers = "";
            callers = callers + "method: " + localStackTraceElement.getMethodName() + ":" + localStackTraceElement.getLineNumber();
            reported++;
          }
          if (reported == 2)
            break;
        }
      }
      catch (Exception localException)
      {
      }
      // Failures while reporting are swallowed so they cannot skip the AdTracker.end call below.
      try
      {
        ReportFactory.create(this.context, ReportConstants.ReportType.REPORT_TYPE_ERROR).setMessage("Interstitial Manager moving to error state from " + callers).send();
      }
      catch (Exception localException)
      {
      }
      AdTracker.end();
    }
  }

  /**
   * Synchronized on the class so that concurrent first calls still create a single instance.
   */
  public static synchronized InterstitialManager getInstance()
  {
    if (instance == null)
      instance = new InterstitialManager();
    return instance;
  }

  /**
   * Does nothing when no timeout is pending. Setting the field to null makes a repeated call a
   * no-op.
   */
  private void cancelShowTimeout()
  {
    if (this.showTimeoutRunnable != null)
    {
      MobileCore.getMainHandler().removeCallbacks(this.showTimeoutRunnable);
      this.showTimeoutRunnable = null;
    }
  }

  public final void showInterstitial(Activity paramActivity, CallbackResponse paramCallbackResponse, MobileCore.AD_UNIT_TRIGGER paramAD_UNIT_TRIGGER)
  {
    // Reset on every call so that a keyed call does not inherit the old-style path from an earlier
    // call.
    this.oldStyleShow = false;
    if (paramAD_UNIT_TRIGGER == null)
    {
      // A null trigger selects the old-style flow, keyed by noneTrigger.
      paramAD_UNIT_TRIGGER = MobileCore.AD_UNIT_TRIGGER.noneTrigger;
      this.oldStyleShow = true;
    }
    TriggerState localTriggerState = getTriggerState(paramAD_UNIT_TRIGGER);
    switch (localTriggerState)
    {
    case NOT_INIT:
    case ERROR:
      // Old-style path: save the request, arm the timeout, then start loading. The saved request
      // is replayed from onLoadFeed or onLoadFeedFlow once the feed is in its view.
      if (this.oldStyleShow)
      {
        this.pendingShow = new PendingShow(paramActivity, paramCallbackResponse);
        startShowTimeout(paramActivity, paramCallbackResponse, paramAD_UNIT_TRIGGER, paramAD_UNIT_TRIGGER);
        loadAdUnit(new MobileCore.AD_UNIT_TRIGGER[] { paramAD_UNIT_TRIGGER });
        break;
      }
      // Keyed triggers have to be loaded before they can be shown: NOT_INIT answers not ready and
      // ERROR answers a show error.
      notifyShowError(paramAD_UNIT_TRIGGER, paramCallbackResponse, localTriggerState == TriggerState.NOT_INIT ? CallbackResponse.TYPE.INTERSTITIAL_NOT_READY : CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR, null);
      Logger.log(String.format("mobileCore SDK: Failed to show %s trigger %s | Ad unit is not ready", MobileCore.AD_UNITS.INTERSTITIAL, WebUtils.triggerName(paramAD_UNIT_TRIGGER)), 3);
      break;
    case LOADING:
      // While loading, the session is created now and shown later from ready, with the timeout
      // armed in case ready never comes.
      showWithFlow(paramActivity, paramCallbackResponse, paramAD_UNIT_TRIGGER, paramAD_UNIT_TRIGGER, true);
      break;
    case SHOWING:
      // A repeat show while already showing only notifies; no new session is created.
      if (paramCallbackResponse != null)
        paramCallbackResponse.onConfirmation(paramAD_UNIT_TRIGGER, CallbackResponse.TYPE.INTERSTITIAL_ALREADY_SHOWING);
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_ALREADY_SHOWING, paramAD_UNIT_TRIGGER);
      break;
    case READY_TO_SHOW:
      // An expired unit answers not ready and leaves the current session untouched.
      if (NetworkUtils.isAdUnitExpired(MobileCore.AD_UNITS.INTERSTITIAL, true))
      {
        notifyShowError(paramAD_UNIT_TRIGGER, paramCallbackResponse, CallbackResponse.TYPE.INTERSTITIAL_NOT_READY, null);
        break;
      }
      // The previous session is destroyed before the readiness check, so it is gone even if this
      // show then fails.
      if (this.showFlow != null)
        this.showFlow.destroy();
      // The state here is already READY_TO_SHOW, so this check fails only when no loader exists or
      // the show cap is reached; either case ends in the redirect error below.
      if (isReadyToShow(paramAD_UNIT_TRIGGER))
      {
        AdWebView localAdWebView = getAdUnit(paramAD_UNIT_TRIGGER);
        if (localAdWebView == null)
        {
          notifyShowError(paramAD_UNIT_TRIGGER, paramCallbackResponse, CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR, null);
          break;
        }
        // The placement comes from the web view, where onLoadFeed or onLoadFeedFlow stored it.
        this.placement = localAdWebView.getPlacement();
        // No timeout is armed on this path because the ad is already ready.
        this.showFlow = new InterstitialSession(paramActivity, localAdWebView, this.campaignId, this.placement, paramCallbackResponse, this, paramAD_UNIT_TRIGGER);
        SessionManager.getInstance().markShowing(MobileCore.AD_UNITS.INTERSTITIAL);
        break;
      }
      reportRedirectError("InterstitialManager READY_TO_SHOW state is not ready from flow");
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW_ERROR, paramAD_UNIT_TRIGGER);
      break;
    default:
      break;
    }
  }

  /**
   * Shared by the LOADING branch and PendingShow, and both pass the same trigger twice. The page
   * trigger selects the web view and keys the waiting flag, while the show trigger is what the
   * caller and listeners hear about.
   */
  protected final void showWithFlow(Activity paramActivity, CallbackResponse paramCallbackResponse, MobileCore.AD_UNIT_TRIGGER paramPageTrigger, MobileCore.AD_UNIT_TRIGGER paramShowTrigger, boolean paramStartTimeout)
  {
    if (NetworkUtils.isAdUnitExpired(MobileCore.AD_UNITS.INTERSTITIAL, true))
    {
      notifyShowError(paramShowTrigger, paramCallbackResponse, CallbackResponse.TYPE.INTERSTITIAL_NOT_READY, null);
      return;
    }
    if (this.showFlow != null)
      this.showFlow.destroy();
    AdWebView localAdWebView = getAdUnit(paramPageTrigger);
    if (localAdWebView == null)
    {
      notifyShowError(paramShowTrigger, paramCallbackResponse, CallbackResponse.TYPE.INTERSTITIAL_SHOW_ERROR, null);
      return;
    }
    this.placement = localAdWebView.getPlacement();
    this.showFlow = new InterstitialSession(paramActivity, localAdWebView, this.campaignId, this.placement, paramCallbackResponse, this, paramShowTrigger);
    // PendingShow passes false because its timeout was armed when the request was saved.
    if (paramStartTimeout)
      startShowTimeout(paramActivity, paramCallbackResponse, paramPageTrigger, paramShowTrigger);
  }

  @Override
  public final void onOfferClicked(Context paramContext, JSONObject paramJSONObject, String paramKey, String paramFlow, BaseFlowAdUnit.OfferOptions paramOfferOptions)
  {
    // The context is cast to Activity, so any other context type throws here.
    openOfferPage((Activity)paramContext, paramJSONObject, paramKey, paramFlow, paramOfferOptions);
  }

  @Override
  public final void onShown(InterstitialSession paramInterstitialFlow)
  {
    MobileCore.AD_UNIT_TRIGGER localAD_UNIT_TRIGGER = paramInterstitialFlow.getTrigger();
    // SHOWING makes hasLoadedTriggers refuse new loads and makes repeat show requests answer
    // ALREADY_SHOWING.
    setTriggerState(localAD_UNIT_TRIGGER, TriggerState.SHOWING);
    dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW, localAD_UNIT_TRIGGER);
  }

  @Override
  protected final boolean isReady()
  {
    // Ready only while no trigger has a recorded state.
    return this.triggerStates.isEmpty();
  }

  /**
   * True only when a loader exists, the interstitial show cap is not reached, and the trigger is
   * READY_TO_SHOW or SHOWING.
   */
  public final boolean isReadyToShow(MobileCore.AD_UNIT_TRIGGER paramAD_UNIT_TRIGGER)
  {
    boolean ready = false;
    if (this.offerwallLoader != null)
    {
      TriggerState localTriggerState = getTriggerState(paramAD_UNIT_TRIGGER);
      if ((localTriggerState != null) && (!NetworkUtils.isCapReached(MobileCore.AD_UNITS.INTERSTITIAL)) && ((localTriggerState == TriggerState.READY_TO_SHOW) || (localTriggerState == TriggerState.SHOWING)))
        ready = true;
    }
    return ready;
  }

  /**
   * Returns true when a load must be refused. That happens while any trigger is showing, with a
   * load error event, or when the superclass reports the triggers as already loaded, with
   * ALREADY_LOADING sent for the inherited triggers field's list. A false result lets loadAdUnit
   * go ahead.
   */
  @Override
  public final boolean hasLoadedTriggers(MobileCore.AD_UNIT_TRIGGER... paramArrayOfAD_UNIT_TRIGGER)
  {
    boolean refused = true;
    if (hasShowingTrigger())
    {
      Logger.log(String.format("mobileCore SDK: Failed to load %s trigger %s | it is not possible to load %s while it is showing on screen. You can load on %s AD_UNIT_DISMISSED event (using the Ad Unit Event Listener)", MobileCore.AD_UNITS.INTERSTITIAL, WebUtils.triggerNames(paramArrayOfAD_UNIT_TRIGGER), MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNITS.INTERSTITIAL), 3);
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, paramArrayOfAD_UNIT_TRIGGER);
    }
    else if (super.hasLoadedTriggers(paramArrayOfAD_UNIT_TRIGGER))
    {
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_ALREADY_LOADING, triggers.getTriggers());
    }
    else
    {
      refused = false;
    }
    return refused;
  }

  @Override
  protected final BaseFlowAdUnit.AdUnitConfig getConfig()
  {
    // Every call builds a new config, each with its own FlowConnectorInterstitial.
    return new BaseFlowAdUnit.AdUnitConfig(MobileCore.AD_UNITS.INTERSTITIAL, "offerwall", "offerwall-feed", new FlowConnectorInterstitial());
  }

  @Override
  public final void onDismissed(InterstitialSession paramInterstitialFlow)
  {
    MobileCore.AD_UNIT_TRIGGER localAD_UNIT_TRIGGER = paramInterstitialFlow.getTrigger();
    // If the unit has expired by dismissal time, listeners hear NOT_READY and the expired flag is
    // set for the next show.
    if (NetworkUtils.isAdUnitExpired(MobileCore.AD_UNITS.INTERSTITIAL, false))
    {
      dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY, localAD_UNIT_TRIGGER);
      WebUtils.setAdUnitExpired(MobileCore.AD_UNITS.INTERSTITIAL, true);
    }
    TriggerState localTriggerState = getTriggerState(localAD_UNIT_TRIGGER);
    // A trigger moved to LOADING during display keeps that state. Otherwise old-style shows return
    // to READY_TO_SHOW and keyed triggers to NOT_INIT, which also drops their cached feed.
    if ((localTriggerState != TriggerState.ERROR) && (localTriggerState != TriggerState.LOADING))
      setTriggerState(localAD_UNIT_TRIGGER, this.oldStyleShow ? TriggerState.READY_TO_SHOW : TriggerState.NOT_INIT);
    dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_DISMISSED, paramInterstitialFlow.getTrigger());
  }

  @Override
  protected final void loadAdUnit(final MobileCore.AD_UNIT_TRIGGER... paramArrayOfAD_UNIT_TRIGGER)
  {
    // Nothing happens when hasLoadedTriggers refuses. Otherwise the listener is queued with
    // enqueueCallback; onSessionResumed flushes the queue with true and onSessionError flushes it
    // with false.
    if (!hasLoadedTriggers(paramArrayOfAD_UNIT_TRIGGER))
      enqueueCallback(new BaseFlowAdUnit.ReadyListener()
      {
        @Override
        public final void onReady()
        {
          InterstitialManager.this.loadInterstitial(paramArrayOfAD_UNIT_TRIGGER);
        }

        @Override
        public final void onNotReady()
        {
          // Failure is reported against nullTrigger rather than the triggers that were requested.
          InterstitialManager.this.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, MobileCore.AD_UNIT_TRIGGER.nullTrigger);
          AdTracker.end();
        }
      });
  }

  @Override
  public final void onShowError(InterstitialSession paramInterstitialFlow)
  {
    // Only forwards the event; the trigger's state is left unchanged.
    dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_SHOW_ERROR, paramInterstitialFlow.getTrigger());
  }

  /**
   * If any requested trigger is NOT_INIT, the queue and the whole state map are cleared first. For
   * example, loading [A, B] while A is READY_TO_SHOW and B is new clears A's state, so both end up
   * LOADING and queued.
   */
  final synchronized void loadInterstitial(MobileCore.AD_UNIT_TRIGGER... paramArrayOfAD_UNIT_TRIGGER)
  {
    boolean loading = false;
    if (this.offerwallLoader == null)
      this.offerwallLoader = new OfferwallLoader(new JSONObject(), new ManagerToken());
    for (MobileCore.AD_UNIT_TRIGGER localAD_UNIT_TRIGGER : paramArrayOfAD_UNIT_TRIGGER)
    {
      if (getTriggerState(localAD_UNIT_TRIGGER) == TriggerState.NOT_INIT)
      {
        this.pendingTriggers.clear();
        this.triggerStates.clear();
        break;
      }
    }
    for (MobileCore.AD_UNIT_TRIGGER localAD_UNIT_TRIGGER : paramArrayOfAD_UNIT_TRIGGER)
    {
      switch (getTriggerState(localAD_UNIT_TRIGGER))
      {
      // Only new triggers are queued for the flow; the others just report the state they are
      // already in.
      case NOT_INIT:
        setTriggerState(localAD_UNIT_TRIGGER, TriggerState.LOADING);
        this.pendingTriggers.add(localAD_UNIT_TRIGGER.value());
        loading = true;
        break;
      case LOADING:
        dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_ALREADY_LOADING, localAD_UNIT_TRIGGER);
        break;
      case SHOWING:
        dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_ALREADY_SHOWING, localAD_UNIT_TRIGGER);
        break;
      case READY_TO_SHOW:
        dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY, localAD_UNIT_TRIGGER);
        break;
      default:
        break;
      }
    }
    // SessionManager is told about loading only when at least one trigger was queued.
    if (loading)
      SessionManager.getInstance().markLoading(MobileCore.AD_UNITS.INTERSTITIAL);
  }

  @Override
  public final InterstitialSession getInterstitialSession()
  {
    // Null until the first show creates a session.
    return this.showFlow;
  }

  @Override
  protected final void initialize()
  {
    // The parent is initialized first. The two JSON maps are then recreated empty, so calling
    // initialize again drops waiting shows and cached feeds.
    super.initialize();
    SessionManager.getInstance().addListener(this);
    this.pendingWebShow = new JSONObject();
    this.feedCache = new JSONObject();
  }

  @Override
  final int getMaxTriggersPerLoad()
  {
    // Caps a single load at two triggers.
    return 2;
  }

  @Override
  protected final void resetSession()
  {
    // Queues noneTrigger again before the parent reset, so the next getTriggers call includes it.
    // Both spots that start an old-style show call this method.
    OfferLauncher.onAdUnitLoading(getConfig().getAdUnits(), MobileCore.AD_UNIT_TRIGGER.noneTrigger);
    this.pendingTriggers.add(MobileCore.AD_UNIT_TRIGGER.noneTrigger.value());
    super.resetSession();
  }

  @Override
  public final void onSessionError()
  {
    // Setting ERROR leaves nullTrigger reading NOT_INIT, so the check in moveToErrorState fails
    // and the report is always sent. Queued load callbacks are then flushed with false.
    setTriggerState(MobileCore.AD_UNIT_TRIGGER.nullTrigger, TriggerState.ERROR);
    moveToErrorState(MobileCore.AD_UNIT_TRIGGER.nullTrigger);
    flushCallbacks(false);
  }

  @Override
  public final void onSessionResumed()
  {
    // Runs the queued load callbacks with true; see loadAdUnit.
    flushCallbacks(true);
  }

  /**
   * Scans every stored state without stopping early and returns true if any of them is SHOWING.
   */
  public final boolean hasShowingTrigger()
  {
    boolean showing = false;
    Iterator<TriggerState> localIterator = this.triggerStates.values().iterator();
    while (localIterator.hasNext())
    {
      TriggerState localTriggerState = localIterator.next();
      showing |= localTriggerState == TriggerState.SHOWING;
    }
    return showing;
  }

  /**
   * A trigger missing from the map counts as NOT_INIT, and ERROR is applied by removing the entry,
   * see setTriggerState. The usual path is NOT_INIT, then LOADING in loadInterstitial,
   * READY_TO_SHOW in ready, SHOWING in onShown, and back in onDismissed.
   */
  private enum TriggerState
  {
    NOT_INIT,
    LOADING,
    ERROR,
    READY_TO_SHOW,
    SHOWING
  }

  /**
   * Callbacks from the flow script that drive the load half of the cycle: they hand out queued
   * triggers, cache each trigger's feed, load it into that trigger's web view, and fail disabled,
   * not-ready or wrong triggers. Methods marked with JavascriptInterface are called from the web
   * view's bridge thread, not the UI thread.
   */
  final class FlowConnectorInterstitial extends AdUnitCallback
  {
    public FlowConnectorInterstitial()
    {
    }

    /**
     * Returns the cached feed's "id". If the trigger has no cached feed or the feed has no id, the
     * failure is reported and an empty string is returned.
     */
    private String getFeedUniqId(String paramString)
    {
      String str = "";
      try
      {
        str = InterstitialManager.this.feedCache.getJSONObject(paramString).getString("id");
      }
      catch (Exception localException)
      {
        InterstitialManager.this.reportErrorMessage(localException, "getFeedUniqId failed");
      }
      return str;
    }

    @Override
    public final void onFlowReady()
    {
      // Displays the current session and counts a show. Old-style shows also reset the session,
      // which queues noneTrigger again.
      InterstitialManager.this.showFlow.show();
      NetworkUtils.incrementShowCount(MobileCore.AD_UNITS.INTERSTITIAL);
      if (InterstitialManager.this.oldStyleShow)
        InterstitialManager.this.resetSession();
    }

    // Drains the queued triggers into the request sent to the flow.
    @Override
    @JavascriptInterface
    public final String getTriggers()
    {
      JSONObject localJSONObject = new JSONObject();
      try
      {
        JSONArray localJSONArray = new JSONArray();
        while (!InterstitialManager.this.pendingTriggers.isEmpty())
        {
          String trigger = InterstitialManager.this.pendingTriggers.poll();
          // Null or empty names are skipped; poll returns null only if another thread emptied the
          // queue between the check and the poll.
          if (!TextUtils.isEmpty(trigger))
          {
            localJSONArray.put(trigger);
          }
        }
        localJSONObject.put("triggers", localJSONArray);
      }
      catch (JSONException localJSONException)
      {
        InterstitialManager.this.reportErrorMessage(localJSONException, "getTriggers");
      }
      // For example, queued "a" and "b" give {"triggers":["a","b"]} before formatting.
      return formatReturnStringValue(localJSONObject.toString());
    }

    @JavascriptInterface
    public final void onLoadFeedFlow(String paramUrl, String paramFlowType, String paramTrigger)
    {
      String str = getFeedUniqId(paramTrigger);
      // A trigger with no stored state, whether never loaded or failed, has its feed ignored.
      if (InterstitialManager.this.getTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(paramTrigger)) != TriggerState.NOT_INIT)
      {
        // The view is taken and put back under the same key, then given its trigger id, placement
        // and campaign before loadFeed starts.
        AdWebView localAdWebView = InterstitialManager.this.offerwallLoader.take(paramTrigger);
        if (localAdWebView != null)
        {
          InterstitialManager.this.offerwallLoader.put(paramTrigger, localAdWebView);
          localAdWebView.stopLoading();
          localAdWebView.setTriggerId(paramTrigger);
          localAdWebView.setPlacement(paramFlowType);
          localAdWebView.setCampaignId(InterstitialManager.this.campaignId);
          localAdWebView.loadFeed(paramUrl, str);
          // A saved old-style show is replayed once the feed load has started. PendingShow always
          // uses noneTrigger, whatever this trigger is.
          if (InterstitialManager.this.pendingShow != null)
          {
            InterstitialManager.this.pendingShow.show();
            InterstitialManager.this.pendingShow = null;
          }
        }
      }
    }

    @JavascriptInterface
    public static boolean isPermissionAvailable(String paramString)
    {
      // Returns false, and reports the problem, when the app context has not been set yet.
      boolean available = false;
      Context localContext = MobileCore.getAppContext();
      if (localContext != null)
        available = WebUtils.checkPermission(localContext, paramString);
      else
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setMessage("Failed to fetch isPermissionAvailable ## context == null ").send();
      return available;
    }

    @JavascriptInterface
    public final void onLoadFeed(String paramBaseUrl, String paramHtml, String paramFlowType, String paramTrigger)
    {
      // Same as onLoadFeedFlow, except the view gets a base URL and HTML instead of a single URL.
      String str = getFeedUniqId(paramTrigger);
      if (InterstitialManager.this.getTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(paramTrigger)) != TriggerState.NOT_INIT)
      {
        AdWebView localAdWebView = InterstitialManager.this.offerwallLoader.take(paramTrigger);
        if (localAdWebView != null)
        {
          InterstitialManager.this.offerwallLoader.put(paramTrigger, localAdWebView);
          localAdWebView.stopLoading();
          localAdWebView.setTriggerId(paramTrigger);
          localAdWebView.setPlacement(paramFlowType);
          localAdWebView.setCampaignId(InterstitialManager.this.campaignId);
          localAdWebView.loadFeed(paramBaseUrl, paramHtml, str);
          if (InterstitialManager.this.pendingShow != null)
          {
            InterstitialManager.this.pendingShow.show();
            InterstitialManager.this.pendingShow = null;
          }
        }
      }
    }

    @Override
    @JavascriptInterface
    public final void onFlowChanged(String paramFlow, String paramFlowName)
    {
      // The flow's name is stored as the campaign id and the flow as the placement; both are read
      // when the next session is created.
      InterstitialManager.this.campaignId = paramFlowName;
      InterstitialManager.this.placement = paramFlow;
    }

    @Override
    @JavascriptInterface
    public final void onConfigReceived(long paramLong, int paramInt, Double paramDouble, boolean paramBoolean)
    {
      NetworkUtils.setRefreshRate(MobileCore.AD_UNITS.INTERSTITIAL, paramLong);
      NetworkUtils.setRefreshCap(MobileCore.AD_UNITS.INTERSTITIAL, paramInt);
      // The multiplier arrives boxed and is unboxed here, so a null value throws.
      NetworkUtils.setRefreshRateMultiplier(MobileCore.AD_UNITS.INTERSTITIAL, paramDouble.floatValue());
      NetworkUtils.setPauseOnTap(MobileCore.AD_UNITS.INTERSTITIAL, paramBoolean);
    }

    @Override
    @JavascriptInterface
    public final void onTriggerDisabled(String paramString)
    {
      MobileCore.AD_UNIT_TRIGGER localAD_UNIT_TRIGGER = MobileCore.AD_UNIT_TRIGGER.parse(paramString);
      // ERROR clears the trigger's state and cached feed before listeners are told it is disabled.
      InterstitialManager.this.setTriggerState(localAD_UNIT_TRIGGER, TriggerState.ERROR);
      InterstitialManager.this.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_TRIGGER_DISABLED, localAD_UNIT_TRIGGER);
    }

    @Override
    @JavascriptInterface
    public final void reportFeedRequestError()
    {
      InterstitialManager.this.reportRedirectError("Failed to bring interstitial feed");
      try
      {
        // Fails every trigger that has a state. The keys are copied to an array before the map is
        // cleared, because the key set is a live view of the map and would be empty afterwards.
        Set<String> localSet = InterstitialManager.this.triggerStates.keySet();
        MobileCore.AD_UNIT_TRIGGER[] arrayOfAD_UNIT_TRIGGER = new MobileCore.AD_UNIT_TRIGGER[InterstitialManager.this.triggerStates.size()];
        Iterator<String> localIterator = localSet.iterator();
        int i = 0;
        while (localIterator.hasNext())
        {
          arrayOfAD_UNIT_TRIGGER[i] = MobileCore.AD_UNIT_TRIGGER.parse(localIterator.next());
          i++;
        }
        InterstitialManager.this.triggerStates.clear();
        for (int k = 0; k < arrayOfAD_UNIT_TRIGGER.length; k++)
        {
          InterstitialManager.this.reportAdUnitError(ReportConstants.AdUnitAction.LOAD, arrayOfAD_UNIT_TRIGGER[k]);
          InterstitialManager.this.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, arrayOfAD_UNIT_TRIGGER[k]);
        }
      }
      catch (Exception localException)
      {
        InterstitialManager.this.reportErrorMessage(localException, "InterstialManager ## reportFeedRequestError");
      }
      // Runs even if the reporting above throws.
      AdTracker.end();
    }

    @Override
    @JavascriptInterface
    public final void onTriggerNotReady(String paramString)
    {
      MobileCore.AD_UNIT_TRIGGER localAD_UNIT_TRIGGER = MobileCore.AD_UNIT_TRIGGER.parse(paramString);
      // Like onTriggerDisabled, but listeners hear NOT_READY and the AdTracker is ended.
      InterstitialManager.this.setTriggerState(localAD_UNIT_TRIGGER, TriggerState.ERROR);
      InterstitialManager.this.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_NOT_READY, localAD_UNIT_TRIGGER);
      AdTracker.end();
    }

    @Override
    @JavascriptInterface
    public final void onWrongTrigger(String paramTrigger, String paramFeedTrigger)
    {
      MobileCore.AD_UNIT_TRIGGER localAD_UNIT_TRIGGER = MobileCore.AD_UNIT_TRIGGER.parse(paramTrigger);
      // The requested trigger is failed; the trigger the feed actually carried only appears in the
      // report text.
      InterstitialManager.this.setTriggerState(localAD_UNIT_TRIGGER, TriggerState.ERROR);
      InterstitialManager.this.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, localAD_UNIT_TRIGGER);
      InterstitialManager.this.reportRedirectError("Received feed with wrong trigger ## req: " + localAD_UNIT_TRIGGER.value() + " rec: " + paramFeedTrigger);
    }

    @Override
    @JavascriptInterface
    public final void cacheFeed(String paramFeed, String paramTrigger)
    {
      try
      {
        // Replaces any earlier feed for the trigger. Unparsable text leaves the old entry in place
        // and is reported with the text included.
        InterstitialManager.this.feedCache.put(paramTrigger, new JSONObject(paramFeed));
      }
      catch (JSONException localJSONException)
      {
        InterstitialManager.this.reportErrorMessage(localJSONException, "JSFlowBridge # cacheFeed # " + paramFeed);
      }
    }

    @Override
    @JavascriptInterface
    public final void openReportOffers(String paramTrigger, String paramOffersJson)
    {
      try
      {
        JSONArray localJSONArray = new JSONArray(paramOffersJson);
        // Only the first offer decides the mode. Without a report id, one RES report covers all
        // offers, with the placement passed as both flow arguments. Otherwise each offer sends its
        // own report with its id and referrer.
        if (TextUtils.isEmpty(WebUtils.getReportId(localJSONArray.optJSONObject(0))))
        {
          ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_RES).setFlow(InterstitialManager.this.placement, InterstitialManager.this.placement).setActionName(paramTrigger).setOffers(localJSONArray).send();
        }
        else
        {
          for (int i = 0; i < localJSONArray.length(); i++)
          {
            JSONObject localJSONObject = localJSONArray.optJSONObject(i);
            String reportId = WebUtils.getReportId(localJSONObject);
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_NEW_REPORT).setActionName(paramTrigger).setReportData(reportId, WebUtils.getReferrer(localJSONObject)).send();
          }
        }
      }
      catch (Exception localException)
      {
        InterstitialManager.this.reportErrorMessage(localException, "InterstitialManager ## openReportOffers");
      }
    }
  }

  /**
   * JavaScript bridge for one ad web view: it serves the cached feed, prepares click links and
   * videos, forwards MRAID calls, and in ready moves its trigger from LOADING to READY_TO_SHOW.
   */
  final class JSInterstitialBridge extends JsBridge
  {
    /**
     * Created on first use by prepareVideo as filesPath plus "/videos"; playVideo only plays files
     * inside it.
     */
    protected String videoDir;
    private AdWebView webView;
    protected String prepCallback;

    public JSInterstitialBridge(AdWebView paramAdWebView)
    {
      super(InterstitialManager.this);
      this.webView = paramAdWebView;
      this.prepCallback = "";
    }

    private MobileCore.AD_UNIT_TRIGGER getTrigger()
    {
      // Falls back to nullTrigger, after reporting, when the view's trigger id cannot be parsed.
      MobileCore.AD_UNIT_TRIGGER localAD_UNIT_TRIGGER = MobileCore.AD_UNIT_TRIGGER.nullTrigger;
      try
      {
        localAD_UNIT_TRIGGER = MobileCore.AD_UNIT_TRIGGER.parse(this.webView.getTriggerId());
      }
      catch (Exception localException)
      {
        InterstitialManager.this.reportErrorMessage(localException, "JSInterstitialBridge ## getTrigger");
      }
      return localAD_UNIT_TRIGGER;
    }

    // The callback is skipped when the web view has moved on to another flow in the meantime.
    private void prepareVideoCallback(Boolean paramBoolean, String paramVideosJson, String paramFlowId)
    {
      if ((paramFlowId != null) && (!paramFlowId.equals(this.webView.getFlowId())))
        return;
      try
      {
        // The "preparedCallback" field of the videos JSON names the script function, so "cb" with
        // true runs "cb(true);".
        String str = new JSONObject(paramVideosJson).getString("preparedCallback");
        WebUtils.executeScript(this.webView, str + "(" + paramBoolean.toString() + ");");
      }
      catch (Exception localException)
      {
        // A missing callback name fails the trigger through handleErrorState.
        handleErrorState();
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(localException).send();
      }
    }

    /**
     * Lists the feed cache keys, each followed by a space, for use in error messages.
     */
    private String describeKeys()
    {
      StringBuilder localStringBuilder = new StringBuilder();
      String str;
      if (InterstitialManager.this.feedCache != null)
      {
        Iterator<String> localIterator = InterstitialManager.this.feedCache.keys();
        while (localIterator.hasNext())
          localStringBuilder.append(String.valueOf(localIterator.next())).append(" ");
        str = localStringBuilder.toString();
      }
      else
      {
        str = localStringBuilder.append("keys are unavailable").toString();
      }
      return str;
    }

    @JavascriptInterface
    public final void closeVideo(boolean paramBoolean)
    {
      // Ignored when no session exists.
      if (InterstitialManager.this.showFlow != null)
        InterstitialManager.this.showFlow.closeVideo(paramBoolean);
    }

    @JavascriptInterface
    public final String getClickUrl(String paramString)
    {
      String clickUrl = ClickUrlPool.getInstance(InterstitialManager.this.context).getResult(paramString);
      // Reports whether a prepared click URL existed. A null result returns a plain empty string
      // without formatting.
      ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_EVENT).setEvent("offerwall", "pre_redirection", String.valueOf(!TextUtils.isEmpty(clickUrl))).send();
      return clickUrl == null ? "" : formatReturnStringValue(clickUrl);
    }

    @Override
    public final BaseWebView getCurrentWebView()
    {
      return this.webView;
    }

    @Override
    @JavascriptInterface
    public final String getFallbackOfferwallJson()
    {
      return "";
    }

    @Override
    @JavascriptInterface
    public final String getOfferwallJson()
    {
      // Returns the feed cached under this view's trigger id, or an empty string. A missing key
      // throws inside getJSONObject and is reported along with the view's trigger and every cached
      // key.
      JSONObject localJSONObject = null;
      String offerwallJson;
      try
      {
        if (InterstitialManager.this.feedCache != null)
        {
          localJSONObject = InterstitialManager.this.feedCache.getJSONObject(this.webView.getTriggerId());
        }
        offerwallJson = localJSONObject != null ? localJSONObject.toString() : "";
      }
      catch (Exception localException)
      {
        String message = "IM getOffJson ##webView tr: " + (this.webView != null ? this.webView.getTriggerId() : "tr are unavailable") + " fk: " + describeKeys();
        InterstitialManager.this.reportErrorMessage(localException, message);
        offerwallJson = "";
      }
      return offerwallJson;
    }

    @Override
    @JavascriptInterface
    public final void handleClickedOffer(String paramString, boolean paramBoolean)
    {
      try
      {
        // Order of steps: the session handles the click, listeners get CLICK, the
        // impression-to-click timer ends keyed by offer, and click-to-start begins. Bad JSON stops
        // before any of these.
        JSONObject localJSONObject = new JSONObject(paramString);
        InterstitialManager.this.getInterstitialSession().handleClickedOffer(localJSONObject, paramBoolean);
        InterstitialManager.this.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_CLICK, getTrigger());
        OfferLauncher.endTimer(TimedEvents.Type.INTERSTITIAL_IMPRESSION_TO_CLICK, new ReportExtra.Pair("offer", OfferLauncher.getOfferKey(localJSONObject)));
        OfferLauncher.startTimer(TimedEvents.Type.INTERSTITIAL_CLICK_TO_START);
      }
      catch (JSONException localJSONException)
      {
        InterstitialManager.this.reportErrorMessage(localJSONException, "JSInterstitialBridge ## handleClickedOffer ## offer " + paramString);
      }
    }

    @Override
    public final void handleErrorState()
    {
      // Fails the view's trigger, clearing its state and feed, and sends a load error. The view is
      // reset even when it has no trigger id.
      String str = this.webView.getTriggerId();
      if (!TextUtils.isEmpty(str))
      {
        InterstitialManager.this.setTriggerState(MobileCore.AD_UNIT_TRIGGER.parse(str), TriggerState.ERROR);
        InterstitialManager.this.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_LOAD_ERROR, MobileCore.AD_UNIT_TRIGGER.parse(str));
      }
      this.webView.reset();
    }

    @JavascriptInterface
    public final void mraidClose()
    {
      this.webView.getMraidController().close();
    }

    @JavascriptInterface
    public final void mraidExpand()
    {
      this.webView.getMraidController().expand("expanded");
    }

    @JavascriptInterface
    public final void mraidOpenUrl(String paramString)
    {
      Context localContext = MobileCore.getAppContext();
      try
      {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context.
        // Failures, including a missing context, are reported, and the controller is told the URL
        // was opened either way.
        Intent localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setData(Uri.parse(paramString));
        localContext.startActivity(localIntent);
      }
      catch (Exception localException)
      {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(localException).send();
      }
      this.webView.getMraidController().notifyOpened();
    }

    @JavascriptInterface
    public final void mraidPlayVideo(String paramString)
    {
      Context localContext = MobileCore.getAppContext();
      try
      {
        Intent localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setDataAndType(Uri.parse(paramString), "video/*");
        localContext.startActivity(localIntent);
      }
      catch (Exception localException)
      {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(localException).send();
      }
    }

    @JavascriptInterface
    public final void mraidUseCustomClose(boolean paramBoolean)
    {
      this.webView.getMraidController().useCustomClose(paramBoolean);
    }

    @JavascriptInterface
    public final void playVideo(String paramFileName, String paramOnEnded, String paramOnFailed)
    {
      // Does nothing below API 14. The file name is resolved under videoDir and played only if its
      // canonical path stays inside that directory, so a name like "../x" is reported as not
      // found.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      {
        File localFile = new File(this.videoDir + "/" + paramFileName);
        if (isInVideoDir(localFile) && localFile.exists())
          InterstitialVideoActivity.start(InterstitialManager.this.context, localFile.getAbsolutePath(), paramOnEnded, paramOnFailed, this.webView.getTriggerId());
        else
          ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setMessage("Video file " + localFile.getName() + " not found").send();
      }
    }

    private boolean isInVideoDir(File paramFile)
    {
      try
      {
        // A trailing separator is added before the prefix test, so /files/videos2/a is not taken
        // as inside /files/videos. Any IOException counts as outside.
        String dir = new File(String.valueOf(this.videoDir)).getCanonicalPath();
        String path = paramFile.getCanonicalPath();
        return path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
      }
      catch (IOException localIOException)
      {
        return false;
      }
    }

    @JavascriptInterface
    public final void prepareLinkForOffer(String paramOfferJson, final String paramCallback)
    {
      try
      {
        final JSONObject localJSONObject = new JSONObject(paramOfferJson);
        // Only failure is handled here: onFailed reports the offer and runs the page's callback
        // with false.
        InterstitialManager.this.prepareOfferClickUrl(localJSONObject, new ClickUrlPool.DoneListener()
        {
          @Override
          public final void onFailed()
          {
            ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setMessage("Redirection webview error | offerInfo: " + InterstitialManager.this.prepareOriginalOfferInfo(localJSONObject)).send();
            WebUtils.executeScript(InterstitialManager.JSInterstitialBridge.this.webView, paramCallback + "(false)");
          }
        });
      }
      catch (Exception localException)
      {
        ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(localException, "JSInterstitialBridge | prepareLinkForOffer | failed").send();
      }
    }

    @JavascriptInterface
    public final void prepareVideo(final String paramString)
    {
      // The view's flow id is captured now, so a download that finishes after the view has moved
      // to another flow is ignored.
      final String str = this.webView.getFlowId();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      {
        // Below API 14 videos are not prepared, and the page's callback gets false straight away.
        prepareVideoCallback(Boolean.valueOf(false), paramString, str);
      }
      else
      {
        try
        {
          final JSONObject localJSONObject = new JSONObject(paramString);
          // Reading "data" only checks that it exists; a missing array throws and is reported
          // before any download starts.
          localJSONObject.getJSONArray("data");
          // The directory path is set once per bridge, and mkdir creates only its last level.
          if (this.videoDir == null)
          {
            this.videoDir = (InterstitialManager.this.filesPath + "/videos");
            File localFile = new File(this.videoDir);
            if (!localFile.exists())
              localFile.mkdir();
          }
          VideoDownloader.download(localJSONObject, this.videoDir, this.videoDir, new WebUtils.CompletionListener()
          {
            @Override
            public final void onAllComplete(boolean paramBoolean)
            {
              if ((str != null) && (!str.equals(InterstitialManager.JSInterstitialBridge.this.webView.getFlowId())))
                return;
              // On success the page's callback runs and then old videos are pruned; on failure the
              // trigger is failed.
              if (paramBoolean)
              {
                InterstitialManager.JSInterstitialBridge.this.prepareVideoCallback(Boolean.valueOf(paramBoolean), paramString, str);
                clearOldVideos();
              }
              else
              {
                InterstitialManager.JSInterstitialBridge.this.handleErrorState();
              }
            }

            // Keeps only the newest "cache_num" videos (3 by default) and deletes the rest.
            private void clearOldVideos()
            {
              File localFile = new File(InterstitialManager.JSInterstitialBridge.this.videoDir);
              if (localFile.exists())
              {
                File[] arrayOfFile = localFile.listFiles();
                if (arrayOfFile != null)
                {
                  // Sorted newest first by modification time, so every index from cache_num upward
                  // is an older file. For example, 5 files with cache_num 3 delete the two oldest.
                  Arrays.sort(arrayOfFile, new Comparator<File>()
                  {
                    @Override
                    public final int compare(File paramFile1, File paramFile2)
                    {
                      return Long.valueOf(paramFile2.lastModified()).compareTo(Long.valueOf(paramFile1.lastModified()));
                    }
                  });
                  for (int i = localJSONObject.optInt("cache_num", 3); i < arrayOfFile.length; i++)
                  {
                    arrayOfFile[i].delete();
                  }
                }
              }
            }
          });
        }
        catch (Exception localException)
        {
          ReportFactory.create(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(localException).send();
        }
      }
    }

    @Override
    @JavascriptInterface
    public final void ready(boolean paramBoolean)
    {
      MobileCore.AD_UNIT_TRIGGER localAD_UNIT_TRIGGER = getTrigger();
      TriggerState localTriggerState = InterstitialManager.this.getTriggerState(localAD_UNIT_TRIGGER);
      // The page calls this when it has loaded. It is ignored for a trigger with no stored state.
      if (localTriggerState != TriggerState.NOT_INIT)
      {
        if (this.webView.isLoaded())
        {
          // The new controller gets the same feed JSON that getOfferwallJson returns.
          MraidController localMraidController = new MraidController(this.webView);
          localMraidController.setOfferwallJson(getOfferwallJson());
          this.webView.attachController(localMraidController);
        }
        if (localTriggerState == TriggerState.LOADING)
        {
          InterstitialManager.this.setTriggerState(localAD_UNIT_TRIGGER, TriggerState.READY_TO_SHOW);
          try
          {
            // A show requested while loading is started now that the ad is ready.
            String trigger = localAD_UNIT_TRIGGER.value();
            if (InterstitialManager.this.pendingWebShow.optBoolean(trigger, false))
            {
              InterstitialManager.this.pendingWebShow.remove(trigger);
              AdTracker.end();
              // When the cap is reached nothing is shown, and with the timeout cancelled below no
              // show error is sent either.
              if (!NetworkUtils.isCapReached(MobileCore.AD_UNITS.INTERSTITIAL))
              {
                InterstitialManager.this.showFlow.show();
                if (InterstitialManager.this.oldStyleShow)
                  InterstitialManager.this.resetSession();
                NetworkUtils.incrementShowCount(MobileCore.AD_UNITS.INTERSTITIAL);
              }
              // Cancelling here stops the 10-second timeout from failing a show that ready has
              // already handled.
              InterstitialManager.this.cancelShowTimeout();
            }
          }
          catch (Exception localException2)
          {
            InterstitialManager.this.reportErrorMessage(localException2, "InterstitialManager ## ready## mPendingWebInterstitialShow");
          }
          InterstitialManager.this.dispatchEvent(AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY, localAD_UNIT_TRIGGER);
        }
        else if (InterstitialManager.this.oldStyleShow)
        {
          OfferLauncher.onAdUnitLoading(InterstitialManager.this.getConfig().getAdUnits(), MobileCore.AD_UNIT_TRIGGER.noneTrigger);
        }
        // History is cleared and the ready flag set whenever the trigger has a state, whether or
        // not it was LOADING.
        this.webView.clearHistory();
        if (this.webView != null)
          this.webView.setReadyState(true);
      }
    }
  }

  /**
   * Saved old-style request that holds the activity and callback until a feed has loaded, then
   * shows through the singleton with noneTrigger and no new timeout.
   */
  static final class PendingShow
  {
    Activity activity;
    CallbackResponse response;

    public PendingShow(Activity paramActivity, CallbackResponse paramCallbackResponse)
    {
      this.activity = paramActivity;
      this.response = paramCallbackResponse;
    }

    public final void show()
    {
      InterstitialManager.getInstance().showWithFlow(this.activity, this.response, MobileCore.AD_UNIT_TRIGGER.noneTrigger, MobileCore.AD_UNIT_TRIGGER.noneTrigger, false);
    }
  }

  /**
   * Empty marker passed to OfferwallLoader; its private constructor means only the enclosing class
   * can create one.
   */
  final class ManagerToken
  {
    private ManagerToken()
    {
    }
  }
}
