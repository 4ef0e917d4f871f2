/*
 * Tablet check: smallest screen width of at least 600 dp.
 */
package com.callavia.android.utilities

import android.app.Activity

fun Activity.isDeviceTablet() = resources.configuration.smallestScreenWidthDp >= 600
