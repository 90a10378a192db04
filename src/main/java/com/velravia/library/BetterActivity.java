package com.velravia.library;

import android.app.Activity;

/**
 * The base of the app's activities.
 */
public class BetterActivity extends Activity {
}
