/*
 * Base for interstitial ad helpers. show() stores an action to run once the ad is done; subclasses
 * report ad state through getState and call the onActivity hooks, which run that action and tell
 * AdManager the interstitial finished. Separately, a single static receiver listens for
 * playback-state broadcasts and, while awaitingItem is set, copies the item from the next Paused
 * broadcast into currentItem. The static fields are shared by every instance.
 */
package com.mivorio.dev637484.app628912;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean paused;
    static AudioItem currentItem;
    /**
     * One-shot flag: the receiver fills currentItem from the next Paused broadcast and then clears
     * it.
     */
    static boolean awaitingItem;
    static Context appContext;
    private static AudioServiceReceiver receiver;

    boolean enabled = true;
    /**
     * Set by show() and run at most once, because runPendingAction clears it afterwards.
     */
    private Runnable pendingAction;

    /**
     * Registers at most once; repeat calls do nothing until unregisterReceiver clears the field.
     * Only senders holding the named permission can deliver to it.
     */
    static void registerReceiver(Context context) {
        if(receiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter, "com.mivorio.dev637484.app628912.permission.BROADCAST", null);
        }
    }

    static void unregisterReceiver(Context context) {
        if(receiver!=null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent!=null) {
                String action = intent.getAction();
                if("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED".equals(action)
                        && AudioService.PlaybackState.isName(intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE"))) {
                    String stateString = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE");
                    // valueOf throws IllegalArgumentException for a name outside the enum, so the
                    // isName test comes first.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    // Only Paused is acted on; every other state is ignored.
                    switch(state) {
                        case Paused:
                            if(awaitingItem) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev637484.app628912.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    protected abstract boolean canShowAd(Activity activity);

    private void runPendingAction() {
        if(pendingAction!=null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean showAd(Activity activity);

    protected abstract int getState();

    protected abstract boolean isLoaded();

    /**
     * In state NONE the action runs at once and false is returned without calling showAd.
     * Otherwise, if showAd returns false, or the state is still LOADED afterwards, the action runs
     * now; if not, it waits for onActivityStopped or onActivityDestroyed. The result is showAd's
     * return value.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if(getState()==InterstitialState.NONE) {
            runPendingAction();
            AdManager.onInterstitialFinished();
            return false;
        }

        boolean isLoaded = showAd(activity);

        if(!isLoaded || getState()==InterstitialState.LOADED) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        return isLoaded;
    }

    /**
     * Runs the action only while SHOWING or CLOSED, but notifies AdManager in every state.
     */
    protected final void onActivityStopped() {
        if(getState() == InterstitialState.SHOWING || getState() == InterstitialState.CLOSED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Runs the action only in CLOSED, but notifies AdManager in every state.
     */
    protected final void onActivityDestroyed() {
        if(getState() == InterstitialState.CLOSED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void onActivityPaused(Activity activity) {
    }
}
