// Stand-in for the old Urban Airship SDK's com.urbanairship.analytics.InstrumentedActivity (no analytics).
package com.urbanairship.analytics;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
