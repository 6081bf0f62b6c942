/*
 * Base for interstitial ad helpers: subclasses report a state and display the ad, while show
 * stores a follow-up Runnable. The Runnable runs at once when the state is IDLE, when showAd
 * returns false, or when the state is already SHOWING. Otherwise it waits for onAdDismissed (state
 * LOADING or FAILED) or onAdError (state FAILED). Separately, a static receiver records the audio
 * player's current item while awaitingItem is set.
 */
package com.melvevik.oussamaansalmane;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BadParcelableException;
import android.os.Parcelable;

public abstract class InterstitialHelperBase
{
	static Context context;
	boolean enabled = true;

	private Runnable pendingAction;
	/**
	 * Shared by all instances, and null means not registered, so registerReceiver adds at most one
	 * and unregisterReceiver resets it for a later registration.
	 */
	private static AudioServiceReceiver stateReceiver;

	static AudioItem currentItem;
	static boolean audioPaused;
	static boolean awaitingItem;

	static void registerReceiver(Context context)
	{
		if (stateReceiver == null)
		{
			IntentFilter playerFilter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, playerFilter);
		}
	}

	static void unregisterReceiver(Context context)
	{
		if (stateReceiver == null) return;
		try
		{context.unregisterReceiver(stateReceiver);}
		catch (IllegalArgumentException  e)
		{
			e.printStackTrace();
		}
		stateReceiver = null;
	}

	/**
	 * Clearing the action after running it means the several calls in show and the callbacks run
	 * each stored action at most once.
	 */
	private void runPendingAction()
	{
		if (( pendingAction) != null){
			( pendingAction).run();
			pendingAction = null;
		}
	}

	//region Abstract Methods
	protected abstract boolean isReady(Activity activity);
	protected abstract int getState();
	protected abstract boolean hasAd();
	protected abstract boolean showAd(Activity activity);
	//endregion

	protected void onActivityAttached(Activity activity)
	{
	}

	protected final void onAdDismissed()
	{
		if (getState() == InterstitialState.LOADING || getState() == InterstitialState.FAILED) {
			runPendingAction();
		}
		AdHelper.notifyStateChanged();
	}

	protected final void onAdError()
	{
		if (getState() == InterstitialState.FAILED) {
			runPendingAction();
		}
		AdHelper.notifyStateChanged();
	}

	public final boolean show(Activity activity, Runnable pendingAction)
	{
		this.pendingAction = pendingAction;
		if (getState() == InterstitialState.IDLE)
		{
			runPendingAction();
			AdHelper.notifyStateChanged();
		}
		// showAd is still called after an IDLE-state run, and the later runPendingAction is then a
		// no-op because the action was already cleared.
		boolean showing = showAd(activity);
		// Nothing was shown, or the ad is already on screen: continue with the pending action right away
		if (!showing || getState() == InterstitialState.SHOWING)
		{
			runPendingAction();
			AdHelper.notifyStateChanged();
		}
		return showing;
	}

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null && "com.example.audioplayer.broadcast.STATE_CHANGED".equals(intent.getAction()))
			{
				String stateString = intent.getStringExtra("com.example.audioplayer.extra.STATE");
				AudioService.PlaybackState state = parseState(stateString);
				if (state == null) return;
				switch (state)
				{
					case Paused:
						if (awaitingItem) {
							Parcelable item;
							// A BadParcelableException breaks out and leaves awaitingItem true,
							// and a non-AudioItem parcelable is also skipped, while null is
							// accepted and clears currentItem.
							try {
								item = intent.getParcelableExtra("com.example.audioplayer.extra.CURRENT_ITEM");
							} catch (BadParcelableException e) {
								break;
							}
							if (item == null || item instanceof AudioItem) {
								currentItem = (AudioItem) item;
								awaitingItem = false;
							}
						}
						break;
					default:
						break;
				}
			}
		}

		/**
		 * Null or an unknown name yields null, so the broadcast is ignored; valueOf is
		 * case-sensitive, so "paused" fails.
		 */
		private static AudioService.PlaybackState parseState(String value)
		{
			if (value == null) return null;
			try
			{return AudioService.PlaybackState.valueOf(value);}
			catch (IllegalArgumentException e)
			{return null;}
		}
	}
}
