/*
 * Fans each EventTracker call out to every tracker it holds, in the order they were added, so
 * callers use one object while several analytics services receive the event. Each delegate call is
 * wrapped in its own try block. A RuntimeException from one tracker is logged at debug level under
 * that tracker's class name and the loop moves on, so later trackers still run and the caller sees
 * no exception. Trackers should be added before initializeTracking is called, because a tracker
 * added afterwards is never initialized and, like AdWordsTracker, stays disabled. An empty
 * collection turns every call into a no-op.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link EventTracker} implementation composed of other {@link EventTracker}
 * objects to track multiple analytics implementations per event and delegate method calls.
 * 
 */
public class EventTrackerCollection implements EventTracker {
	
	/**
	 * Keeps insertion order and allows duplicates: adding the same tracker twice makes it receive
	 * every event twice. The list is changed only through addEventTracker.
	 */
	private List<EventTracker> eventTrackerList = new ArrayList<>();

	@Override
	public void initializeTracking(Application application) {
		// Initialization failures are isolated too: if FiksuTracker's setup threw, the exception
		// is logged and any trackers added after it still initialize.
		for(EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.initializeTracking(application);
			} catch(RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(), "Exception calling initializeTracking", rte);
			}
		}
	}

	@Override
	public void destroyTracking() {
		// Every tracker gets destroyTracking even if an earlier one throws, so each can release
		// its own context and keys.
		for(EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.destroyTracking();
			} catch(RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(), "Exception calling destroyTracking", rte);
			}
		}
	}

	@Override
	public void setUserId(Member member) {
		// A null member is passed through unchanged. FiksuTracker, when enabled, would throw a
		// NullPointerException on it; that exception is caught and logged here, and the remaining
		// trackers still receive the call.
		for(EventTracker eventTracker : eventTrackerList) {
			try {
				eventTracker.setUserId(member);
			} catch(RuntimeException rte) {
				LogUtil.d(eventTracker.getClass().getName(), "Exception calling setUserId", rte);
			}
		}
	}

    @Override
    public void trackAppLaunchFromSplash(Activity activity, Intent packageIntent) {
        // FacebookTracker uses the splash activity to activate the app, while the base class
        // ignores both arguments.
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackAppLaunchFromSplash(activity, packageIntent);
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackAppLaunchFromSplash", rte);
            }
        }
    }

    @Override
    public void trackAppLaunchFromBase(Activity activity) {
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackAppLaunchFromBase(activity);
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackAppLaunchFromBase", rte);
            }
        }
    }

    @Override
    public void trackScreen(Fragment fragment) {
        // None of AdWordsTracker, FacebookTracker or FiksuTracker overrides trackScreen, so with
        // only these added the call does nothing.
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackScreen(fragment);
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackScreen", rte);
            }
        }
    }
	
    @Override
	public void trackMainEnrollment() {
        // Worked example: with AdWordsTracker, FacebookTracker and FiksuTracker added in that
        // order, one enrollment produces an AdWords conversion, a Facebook registration event and
        // a Fiksu registration upload, each only if that tracker is enabled. If the AdWords report
        // threw, the other two would still run.
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackMainEnrollment();
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackMainEnrollment", rte);
            }
        }
	}	

	@Override
	public void trackChildEnrollment() {
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackChildEnrollment();
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackChildEnrollment", rte);
            }
        }		
	}
	
	@Override
	public void trackMessageSent(Provider provider, SecureMessage secureMessage) {
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackMessageSent(provider, secureMessage);
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackMessageSent", rte);
            }
        }
	}

	@Override
	public void trackTelehealthInvite() {
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackTelehealthInvite();
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackTelehealthInvite", rte);
            }
        }
	}

	@Override
	public void trackFirstAvailable(Practice practice) {
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackFirstAvailable(practice);
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackFirstAvailable", rte);
            }
        }
	}

	@Override
    public void trackVisit(EngagementInfo engagementInfo, AnalyticsData analyticsData) {
        // FiksuTracker reads engagementInfo without a null check, so a null argument surfaces here
        // as a caught and logged exception rather than a crash.
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackVisit(engagementInfo, analyticsData);
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackVisit", rte);
            }
        }
    }

	@Override
	public void trackVisitStarted(EngagementInfo engagementInfo) {
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackVisitStarted(engagementInfo);
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackVisitSarted", rte);
            }
        }
	}
	
	@Override
	public void trackShareFacebook() {
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackShareFacebook();
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackShareFacebook", rte);
            }
        }		
	}
	
	@Override
	public void trackShareTwitter() {
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackShareTwitter();
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackShareTwitter", rte);
            }
        }				
	}

	@Override
	public void trackVisitRating(int ratingProvider, int ratingEngagement) {
        // Both ratings are forwarded as given, and no range check is done at this level.
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackVisitRating(ratingProvider, ratingEngagement);
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackVisitRating", rte);
            }
        }			
	}

	@Override
    public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUp) {
        // FiksuTracker also reads the shared installation configuration here; if that
        // configuration is missing, the resulting exception is contained by this catch.
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackVisitDone(engagementInfo, wrapUp);
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackVisitDone", rte);
            }
        }
    }
	
	@Override
	public void trackAutoTransferAccepted() {
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackAutoTransferAccepted();
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackAutoTransferAccepted", rte);
            }
        }						
	}

	@Override
	public void trackAutoTransferSuggested() {
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackAutoTransferSuggested();
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackAutoTransferSuggested", rte);
            }
        }					
	}
	
	@Override
	public void trackDeclineAndTransfer() {
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackDeclineAndTransfer();
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackDeclineAndTransfer", rte);
            }
        }					
	}

	@Override
	public void trackSuccessfulLogin() {
        // As in every method here, the log tag is the tracker's class name and the message is a
        // fixed string, so the tag is what identifies which tracker failed.
        for(EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackSuccessfulLogin();
            } catch(RuntimeException rte) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling setUserId", rte);
            }
        }			
	}
	
	/**
	 * @return An unmodifiable view of the list of {@link EventTracker} objects.
	 */
	public List<EventTracker> getEventTrackerList() {
		// Callers can read the membership through the returned list but cannot change it. It is a
		// live view, so trackers added later appear in it.
		return Collections.unmodifiableList(eventTrackerList);
	}

	/**
	 * Convenience method to add a {@link EventTracker} to this collection.
	 * @param eventTracker The {@link EventTracker} to add.
	 */
	public void addEventTracker(EventTracker eventTracker) {
		// No null or duplicate check is made, and a duplicate is called once for each entry.
		eventTrackerList.add(eventTracker);
	}

}
