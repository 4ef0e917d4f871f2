/*
 * Shows a list of page assets in a full-screen dialog pager, keeping the caption, byline and page
 * counter in step with the page on screen, and shares the current asset. create() puts the assets
 * and a start id into the arguments and shows the dialog. onViewCreated then sets the pager
 * adapter, jumps to the start asset and registers a page callback that calls selectImage.
 * selectImage records currentPosition, which the share button reads. Touching an image hides the
 * caption and byline and shows the info button, which brings them back. Sharing writes a bitmap to
 * a cached JPEG exposed through FileProvider, or sends the url as text.
 */
package com.callavia.android.eedition.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.databinding.DialogImageCollectionBinding
import com.callavia.android.databinding.ItemCollectionGalleryBinding
import com.callavia.android.eedition.model.PageAsset
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Full-screen pager over the given assets, opened on the asset whose id equals startId. Both
 * come from the arguments that create() sets.
 */
class DialogEEditionAssets : DialogFragment(R.layout.dialog_image_collection) {
    /**
     * Read back from the arguments Bundle on every access rather than held in a field; the cast
     * works because create() stores an ArrayList.
     */
    val assets get() = requireArguments().getSerializable("assets") as List<PageAsset>
    val startId get() = requireArguments().getString("startId")!!
    /**
     * Index of the page on screen, set only by selectImage; it stays 0 until a page is selected.
     */
    private var currentPosition = 0

    lateinit var binding: DialogImageCollectionBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = DialogImageCollectionBinding.bind(view)
        binding.vpImages.adapter = GalleryAdapter()
        // Every asset whose id matches is visited, so with duplicate ids the last match wins; with
        // no match the pager stays on page 0 and nothing is selected here.
        assets.forEachIndexed { index, asset ->
            if (asset.id == startId) {
                binding.vpImages.currentItem = index
                selectImage(index)
            }
        }

        // Each later swipe refreshes the texts and currentPosition through selectImage.
        binding.vpImages.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                selectImage(position)
            }
        })

        // Lets a caption longer than its view scroll inside it instead of being cut off.
        binding.tvCaption.movementMethod = ScrollingMovementMethod()

        binding.ivClose.setOnClickListener { dismiss() }

        binding.tvTextSize.visibility = View.GONE
        binding.ivBookmark.visibility = View.GONE

        // Restores the caption and byline that touching an image hides (see onBindViewHolder).
        binding.ivInfo.setOnClickListener {
            binding.tvCaption.visibility = View.VISIBLE
            binding.tvByline.visibility = View.VISIBLE
            binding.ivInfo.visibility = View.GONE
        }

        binding.ivShare.setOnClickListener {
            val asset = assets[currentPosition]
            val share = Intent(Intent.ACTION_SEND)
            share.putExtra(Intent.EXTRA_SUBJECT, asset.title)
            // A bitmap is written to a cache file and shared as a content URI. Without one, the
            // url goes out as plain text.
            if (asset.bitmap != null) {
                share.putExtra(Intent.EXTRA_STREAM, getImageUri(asset.bitmap))
                share.type = "image/jpeg"
            } else {
                share.putExtra(Intent.EXTRA_TEXT, asset.url?: "")
                share.type = "text/plain"
            }
            startActivity(Intent.createChooser(share, getString(R.string.share_image)))
        }
    }

    private fun selectImage(position: Int) {
        if (assets.isEmpty()) {
            return
        }

        currentPosition = position
        val asset = assets[position]

        binding.tvByline.text = asset.byline
        binding.tvCaption.text = asset.title
        binding.tvByline.visibility = View.VISIBLE
        binding.tvCaption.visibility = View.VISIBLE
        binding.ivInfo.visibility = View.GONE
        // The swipe hint is hidden once a page other than the start asset is selected, or at once
        // when there is one asset; nothing here shows it again.
        if (assets.size < 2 || startId != asset.id) {
            binding.tvSwipeForNext.visibility = View.GONE
        }

        when {
            // INVISIBLE rather than GONE, so the counter keeps its space in the layout.
            assets.size < 2 -> {
                binding.tvCount.visibility = View.INVISIBLE
            }
            else -> {
                // Shows a 1-based position, e.g. index 2 of 5 assets gives "3/5".
                binding.tvCount.text = String.format(
                    Locale.getDefault(), "%d/%d", position + 1, assets.size
                )
            }
        }
    }

    /**
     * Runs each time the dialog starts: it fills the screen and hides the status bar, using
     * insetsController on API 30+ and FLAG_FULLSCREEN below. The transparent window background
     * leaves only the layout's own drawing visible.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dialog?.window?.insetsController?.run {
                hide(WindowInsets.Type.statusBars())
            }
        } else {
            dialog?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    inner class GalleryAdapter : RecyclerView.Adapter<GalleryHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryHolder {
            val binding = ItemCollectionGalleryBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return GalleryHolder(binding)
        }

        override fun onBindViewHolder(holder: GalleryHolder, position: Int) {
            val asset = assets[position]
            // Holders are recycled, so a pending load for an earlier asset is cancelled and the
            // old image cleared; if the asset has neither bitmap nor url, the view stays empty.
            Picasso.get().cancelRequest(holder.binding.ivThumb)
            holder.binding.ivThumb.setImageDrawable(null)
            if (asset.bitmap != null) {
                holder.binding.ivThumb.setImageBitmap(asset.bitmap)
            } else if (!asset.url.isNullOrEmpty()) {
                Picasso.get().load(asset.url).into(holder.binding.ivThumb)
            }

            // binding here is the dialog's binding, not the holder's. Returning false leaves the
            // touch unconsumed, so the pager still gets it for swiping.
            holder.binding.ivThumb.setOnTouchListener { _, _ ->
                binding.tvCaption.visibility = View.GONE
                binding.tvByline.visibility = View.GONE
                binding.ivInfo.visibility = View.VISIBLE
                false
            }
        }

        override fun getItemCount(): Int {
            return assets.size
        }
    }

    class GalleryHolder(var binding: ItemCollectionGalleryBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Always writes to the same cache file, so each share overwrites the last image; any exception
     * is printed and null returned. The authority must match a FileProvider declared for the app.
     */
    private fun getImageUri(inImage: Bitmap): Uri? {
        var bmpUri: Uri? = null
        val imagesFolder = File(context?.cacheDir, "images")
        try {
            imagesFolder.mkdirs()
            val file = File(imagesFolder, "capture_image.jpg")
            val out = FileOutputStream(file)
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            bmpUri = FileProvider.getUriForFile(
                requireContext(),
                "com.example.paper.nx.fileprovider",
                file
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bmpUri
    }

    companion object {
        fun create(manager: FragmentManager, startId: String, assets: List<PageAsset>): DialogEEditionAssets {
            val dialog = DialogEEditionAssets()
            // Copied into an ArrayList so bundleOf can store it as Serializable; the PageAsset
            // elements must be Serializable too.
            dialog.arguments = bundleOf("assets" to ArrayList(assets), "startId" to startId)
            dialog.show(manager, "dialog")
            return dialog
        }
    }
}
