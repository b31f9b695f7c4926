/*
 * Sends an app activation on splash launch and a completed-registration event on main enrollment
 * to Facebook's AppEventsLogger, using the app id from string resources. initializeTracking must
 * run first, and it enables the tracker only when that id is non-empty. destroyTracking calls
 * onContextStop but leaves enabled, context and appId set.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.LogUtil;
import com.facebook.appevents.AppEventsLogger;

public class FacebookTracker extends BaseEventTracker {
	
    private static final String LOG_TAG = FacebookTracker.class.getName();

	private Context context;
	private boolean enabled;
	private String appId;
	
	@Override
	public void initializeTracking(Application application) {
		this.context = application.getApplicationContext();
		this.appId = context.getString(R.string.facebook_app_id);
		if(!TextUtils.isEmpty(appId)) {
			enabled = true;
		}
	}

	@Override
	public void destroyTracking() {
		if(enabled) {
			LogUtil.d(LOG_TAG, "facebook onContextStop called");
			AppEventsLogger.onContextStop();
		}		
	}


	@Override
	public void trackAppLaunchFromSplash(Activity activity, Intent packageIntent) {
		if(enabled) {
			LogUtil.i(LOG_TAG, "facebook activate app called");
			AppEventsLogger.activateApp(activity, appId);
		}
	}

	@Override
	public void trackMainEnrollment() {
		if(enabled) {
			LogUtil.i(LOG_TAG, "facebook activate app called");
			// A new logger is built for each event from the stored application context, so no
			// logger outlives the call.
			final AppEventsLogger logger = AppEventsLogger.newLogger(context, appId);		
			logger.logEvent("fb_mobile_complete_registration");
		}
	}


}
