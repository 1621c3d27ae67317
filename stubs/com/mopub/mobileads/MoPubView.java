// Stand-in for the ad service's banner view. There is no ad network here: it is a plain view that
// shows no ad, and each loadAd() answers "no fill" to the listener, posted to the UI thread as a
// network answer would arrive later.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MoPubView extends View {

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
		void onBannerClicked(MoPubView banner);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BannerAdListener listener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Never requests an ad and always reports NO_FILL, unlike the real view, which fetches one.
	 */
	public void loadAd() {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
			}
		});
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
