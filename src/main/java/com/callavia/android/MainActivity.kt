/*
 * Activity whose entire content is one EEditionFragment, injected through Hilt's generated base.
 */
package com.callavia.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.callavia.android.eedition.ui.EEditionFragment
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(FragmentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation, where the restored fragment already exists and another add would
        // duplicate it.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(android.R.id.content, EEditionFragment()).commit()
    }
}
