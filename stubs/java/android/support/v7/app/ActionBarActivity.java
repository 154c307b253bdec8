package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActionBarActivity, which the registries here don't serve.
 * UIMain uses nothing of it beyond Activity; the platform theme gives the action bar.
 */
public class ActionBarActivity extends Activity {
}
