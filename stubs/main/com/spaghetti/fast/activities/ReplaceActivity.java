/*
 * Stand-in for the outside library's ReplaceActivity, which no package registry serves.
 * BaseActivity extends it; here it is a plain Activity and nothing more.
 */
package com.spaghetti.fast.activities;

import android.app.Activity;

public class ReplaceActivity extends Activity {
}
