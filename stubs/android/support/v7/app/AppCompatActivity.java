/*
 * Stand-in for the support library's AppCompatActivity, which no registry here serves: it is the
 * platform's Activity, whose theme gives the action bar.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * This stub has no getSupportFragmentManager or getSupportActionBar, unlike the real class.
 */
public class AppCompatActivity extends Activity {
}
