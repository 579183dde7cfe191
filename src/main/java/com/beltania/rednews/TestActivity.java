/*
 * Empty Activity subclass with no layout or behaviour of its own.
 */
package com.beltania.rednews;

import android.app.Activity;

public class TestActivity extends Activity {
}
