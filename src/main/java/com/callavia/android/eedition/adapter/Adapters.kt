/*
 * Adapters over fixed lists. Edition cells show the first page as cover plus the date and open the
 * page dialog on tap; publication rows ask the shared view model for that publication's editions
 * and highlight its selectedPublication.
 */
package com.callavia.android.eedition.adapter

import android.graphics.Color
import android.view.*
import androidx.fragment.app.*
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.*
import com.callavia.android.eedition.model.*
import com.callavia.android.eedition.ui.DialogEEditionAssets
import com.callavia.android.eedition.viewmodel.EEditionViewModel
import com.squareup.picasso.Picasso

class EEditionAdapter(private val editions: List<Edition>) : RecyclerView.Adapter<EEditionAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemEditionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = with(holder.binding) {
        val edition = editions[position]
        // With no pages, cover is null: the image load gets a null URL and a tap passes an empty
        // page id.
        val cover = edition.pages.firstOrNull()
        Picasso.get().load(cover?.url).into(ivCover)
        tvDate.text = edition.date
        root.setOnClickListener {
            // findFragment finds the fragment that owns this cell's view, so the dialog is added
            // as its child.
            DialogEEditionAssets.create(it.findFragment<Fragment>().childFragmentManager, cover?.id ?: "", edition.pages)
        }
    }

    override fun getItemCount() = editions.size

    class Holder(val binding: ItemEditionBinding) : RecyclerView.ViewHolder(binding.root)
}

class PublicationAdapter(private val viewModel: EEditionViewModel, private val publications: List<Publication>) :
    RecyclerView.Adapter<PublicationAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemPublicationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = with(holder.binding.tvName) {
        val publication = publications[position]
        text = publication.name
        // Data-class equality keeps the highlight on a reloaded copy of the chosen publication; 0
        // clears the colour left by a recycled row.
        setBackgroundColor(if (publication == viewModel.selectedPublication) Color.LTGRAY else 0)
        setOnClickListener {
            viewModel.loadEditions(publication)
            // Rebinds every row so the highlight follows the new selection.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = publications.size

    class Holder(val binding: ItemPublicationBinding) : RecyclerView.ViewHolder(binding.root)
}
