// Stand-in for androidx.appcompat's AppCompatActivity (no reachable registry serves it):
// the activities here use nothing beyond android.app.Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Empty here, unlike androidx's AppCompatActivity, which extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
