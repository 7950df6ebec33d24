/*
 * Stand-in for the old Android support library's AppCompatActivity, which no registry here serves:
 * only the member the app calls, on the framework's Activity.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
