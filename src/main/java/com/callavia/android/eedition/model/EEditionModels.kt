/*
 * Data parsed from the feed; only Publication has value equality, and serialising a PageAsset
 * skips its transient bitmap.
 */
package com.callavia.android.eedition.model

import android.graphics.Bitmap

data class Publication(val id: String, val name: String)

class Edition(val date: String, val pages: List<PageAsset>)

class PageAsset(val id: String, val title: String?, val byline: String?, val url: String?, @Transient val bitmap: Bitmap? = null) : java.io.Serializable
