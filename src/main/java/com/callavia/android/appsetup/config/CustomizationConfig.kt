/*
 * Global e-Edition settings; every view-model request path is appended to eEditionBaseUrl, which
 * tests reassign.
 */
package com.callavia.android.appsetup.config

object CustomizationConfig {
    var eEditionIssueCount = 0
    var eEditionBaseUrl = "http://localhost:8080/"
}
