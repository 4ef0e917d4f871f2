/*
 * Shows publications in a horizontal strip and their editions in a grid, driven by LiveData from
 * EEditionViewModel. onResume and pull-to-refresh both call loadPublications. The publications
 * observer then asks for editions of the selected publication, or else the first one. The editions
 * observer trims that list and sets the grid adapter, while a loading flag drives the refresh
 * spinner and errors appear once as a dialog.
 */
package com.callavia.android.eedition.ui

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentEEditionBinding
import com.callavia.android.eedition.adapter.EEditionAdapter
import com.callavia.android.eedition.adapter.PublicationAdapter
import com.callavia.android.eedition.viewmodel.EEditionViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.isDeviceTablet
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
class EEditionFragment : Hilt_EEditionFragment(R.layout.fragment_e_edition) {

    private val viewModel: EEditionViewModel by viewModels()

    lateinit var binding: FragmentEEditionBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentEEditionBinding.bind(view)
        binding.rvPublications.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        // Tablets get 3 columns and phones 2; the span lookup below makes item 0 take all of them.
        val spanCount = if (requireActivity().isDeviceTablet()) 3 else 2
        binding.rvEditions.layoutManager = GridLayoutManager(context, spanCount).apply {
            // The latest edition fills the whole row
            this.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position == 0) spanCount else 1
                }
            }
        }
        binding.swRefresh.setOnRefreshListener {
            viewModel.loadPublications()
        }

        viewModel.isLoading.observe(viewLifecycleOwner) {
            binding.swRefresh.isRefreshing = it
        }
        // consumeError clears the message after it is shown, so the same error is not shown again
        // when the value is observed anew.
        viewModel.errorMessage.observe(viewLifecycleOwner) {
            if (it != null) {
                DialogSimpleMessage.create(it, childFragmentManager)
                viewModel.consumeError()
            }
        }

        viewModel.publications.observe(viewLifecycleOwner) { publications ->
            binding.rvPublications.isVisible = publications.count() > 1
            if (publications.count() > 1) {
                binding.rvPublications.adapter = PublicationAdapter(viewModel, publications)
            }
            // A selection kept in the view model takes priority, so a refresh reloads the same
            // publication's editions; an empty list with no selection loads nothing.
            val selectedPublication = viewModel.selectedPublication
            if (selectedPublication != null) {
                viewModel.loadEditions(selectedPublication)
            } else if (publications.isNotEmpty()) {
                viewModel.loadEditions(publications.first())
            }
        }

        viewModel.editions.observe(viewLifecycleOwner) { editions ->
            val max = (CustomizationConfig.eEditionIssueCount.takeIf {
                it != 0
            } ?: 4 ) + 1
            val filteredEditions = if (editions.size > max) {
                editions.subList(0, max)
            } else {
                editions
            }
            binding.rvEditions.adapter = EEditionAdapter(filteredEditions)
        }

        AnalyticsCollector.sendScreenEvent("e-Edition | https://news.example/")
    }

    /**
     * Reloads every time the fragment resumes, including its first show; the publications observer
     * then reloads the editions.
     */
    override fun onResume() {
        super.onResume()
        viewModel.loadPublications()
    }

}
