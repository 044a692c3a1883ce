package com.torroza.android;

import android.app.Activity;

/**
 * The SDK's activity, which ads may be initialised with.
 */
public class TorrozaActivity extends Activity
{
}
