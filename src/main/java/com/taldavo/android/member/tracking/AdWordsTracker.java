/*
 * Reports the two enrollment conversions through AdWordsConversionReporter, using a conversion key
 * read from string resources: the test key on internal builds and the production key otherwise.
 * initializeTracking must run first, because it stores the application context, the build flag and
 * the key, and it enables reporting only when the key is non-empty. destroyTracking clears all of
 * them again.
 */
package com.taldavo.android.member.tracking;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.LogUtil;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

public class AdWordsTracker extends BaseEventTracker {
	
    private static final String LOG_TAG = AdWordsTracker.class.getName();
	
	private Context context;
	private boolean enabled;
	private boolean internalBuild;
	private String conversionKey;

	@Override
	public void initializeTracking(Application application) {
		this.context = application.getApplicationContext();
		internalBuild = context.getResources().getBoolean(R.bool.internal_build);
		if(internalBuild) {
			this.conversionKey = context.getString(R.string.adwords_test_conversion_key);
		} else {
			this.conversionKey = context.getString(R.string.adwords_conversion_key);
		}
		// An empty key leaves enabled false, so both enrollment methods only log and report
		// nothing.
		if(!TextUtils.isEmpty(conversionKey)) {
			enabled = true;
		}
	}

	@Override
	public void destroyTracking() {
		enabled = false;
		context = null;
		conversionKey = null;
	}

	@Override
	public void trackMainEnrollment() {
		LogUtil.i(LOG_TAG, "tracking registration");
		if(enabled) {
			if(internalBuild) {
				// Each combination of event and build type pairs the key with its own fixed
				// string, and the reported value is always 0.00.
				AdWordsConversionReporter.reportWithConversionId(
						context, 
						conversionKey, 
						"fq8aCLWIg1YQ1_O7ywM", 
						"0.00", 
						true);
			} else {
				AdWordsConversionReporter.reportWithConversionId(
						context, 
						conversionKey, 
						"_x-qCNK4gVYQqbDJzgM", 
						"0.00", 
						true);
			}
		}
	}
	
	@Override
	public void trackChildEnrollment() {
		LogUtil.i(LOG_TAG, "tracking registration");
		if(enabled) {
			if(internalBuild) {
				AdWordsConversionReporter.reportWithConversionId(
						context, 
						conversionKey, 
						"DjegCK6ShlYQ1_O7ywM", 
						"0.00", 
						true);
			} else {
				AdWordsConversionReporter.reportWithConversionId(
						context, 
						conversionKey, 
						"wRXzCPrvg1YQqbDJzgM", 
						"0.00", 
						true);
			}
		}
	}

}
