// Stand-in for the AdWords conversion-tracking SDK's AdWordsConversionReporter: keeps the
// conversions it is handed and sends nothing.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AdWordsConversionReporter {

    /** One reportWithConversionId call. */
    public static final class Conversion {
        public final String conversionId;
        public final String label;
        public final String value;
        public final boolean repeatable;

        Conversion(String conversionId, String label, String value, boolean repeatable) {
            this.conversionId = conversionId;
            this.label = label;
            this.value = value;
            this.repeatable = repeatable;
        }
    }

    /** Every conversion reported, in call order. */
    public static final List<Conversion> reported = new ArrayList<Conversion>();

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
            boolean repeatable) {
        reported.add(new Conversion(conversionId, label, value, repeatable));
    }
}
