package com.callavia.android.utilities

import android.util.Log

/** Stands in for the analytics service: events go to the log. */
object AnalyticsCollector {
    fun sendScreenEvent(name: String) = Log.i("AnalyticsCollector", name)
}
