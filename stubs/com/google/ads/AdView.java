// Stand-in for the legacy ad SDK's AdView (no registry serves that SDK): a blank banner that serves
// no real ad. loadAd reports onReceiveAd to the listener, posted to the main thread so a listener
// set just after loadAd gets it.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
	private AdSize adSize;
	private AdListener adListener;

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener != null) adListener.onReceiveAd(AdView.this);
			}
		});
	}

	public void destroy() {
		adListener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
	}
}
