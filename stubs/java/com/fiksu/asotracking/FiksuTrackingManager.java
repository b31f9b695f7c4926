// Stand-in for the Fiksu SDK's FiksuTrackingManager: keeps the settings and events it is handed
// and sends nothing.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FiksuTrackingManager {

    public enum PurchaseEvent {
        EVENT1, EVENT2, EVENT3, EVENT4, EVENT5
    }

    /** One uploadPurchase call. */
    public static final class Purchase {
        public final PurchaseEvent event;
        public final double amount;
        public final String currency;

        Purchase(PurchaseEvent event, double amount, String currency) {
            this.event = event;
            this.amount = amount;
            this.currency = currency;
        }
    }

    /** The application handed to initialize; null until then. */
    public static Application application;
    public static boolean debugModeEnabled;
    public static String clientId;
    /** The user names handed to uploadRegistrationEvent (null entries included), in call order. */
    public static final List<String> registrations = new ArrayList<String>();
    /** Every purchase uploaded, in call order. */
    public static final List<Purchase> purchases = new ArrayList<Purchase>();

    private FiksuTrackingManager() {
    }

    public static void initialize(Application app) {
        application = app;
    }

    public static void setDebugModeEnabled(boolean enabled) {
        debugModeEnabled = enabled;
    }

    public static void uploadRegistrationEvent(Context context, String username) {
        registrations.add(username);
    }

    public static void uploadPurchase(Context context, PurchaseEvent event, double amount, String currency) {
        purchases.add(new Purchase(event, amount, currency));
    }

    public static void setClientId(Context context, String id) {
        clientId = id;
    }
}
