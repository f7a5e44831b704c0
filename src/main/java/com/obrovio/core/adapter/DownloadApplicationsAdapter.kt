/*
 * Shows download rows from a fixed array of DownloadItem and keeps their progress and description
 * current without redrawing whole rows. A full bind fills every view and starts an app-image
 * decode on a pool of five threads. The decoded bitmap is posted back to the main looper and
 * applied only if the holder's tag still names the same file. setItemProgress and
 * setItemDescription change the item in place and notify with a string payload, so the partial
 * bind updates just those views. Call release once the adapter is no longer used, to stop pending
 * decodes.
 */
package com.obrovio.core.adapter

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrovio.core.R
import com.obrovio.core.adapter.items.DownloadItem
import com.obrovio.core.util.FilesUtil
import org.apache.commons.lang3.StringUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The array's size is fixed, so itemCount never changes, but its items are mutated in place by the
 * setters.
 */
class DownloadApplicationsAdapter(private val items: Array<DownloadItem>) :
    RecyclerView.Adapter<DownloadApplicationsAdapter.ViewHolder>() {

    /**
     * At most five image decodes run at once and the rest wait in the pool's queue.
     */
    private var executorService: ExecutorService = Executors.newFixedThreadPool(5)
    /**
     * Bound to the main looper so that decoded bitmaps are applied on the UI thread, where views
     * must be touched.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Each lookup throws at holder creation if the inflated layout lacks that id.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemTitleText : TextView = itemView.findViewById(R.id.textItemTitle)!!
        val titleText: TextView = itemView.findViewById(R.id.textTitle)!!
        val progressBar: ProgressBar = itemView.findViewById(R.id.pbDownloadProgress)!!
        val progressText: TextView = itemView.findViewById(R.id.textDownloadProgressNumber)!!
        val descriptionText: TextView = itemView.findViewById(R.id.textDescription)!!
        val imageApp: ImageView = itemView.findViewById(R.id.imageApp)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.download_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // An empty itemTitle hides the header with GONE, so it takes no space in the row.
        if (item.itemTitle.isNotEmpty()){
            holder.itemTitleText.text = item.itemTitle
            holder.itemTitleText.visibility = View.VISIBLE
        } else {
            holder.itemTitleText.visibility = View.GONE
        }


        holder.titleText.text = item.title
        holder.progressBar.progress = item.progress
        // Pads the number to three characters, so 7 becomes "  7 %" and 100 becomes "100 %".
        holder.progressText.text = "${StringUtils.leftPad(item.progress.toString(), 3, ' ')} %"
        holder.descriptionText.text = item.description
        val filepath = item.imagePath
        // A recycled holder still carries the previous item's image, so it is cleared and hidden
        // before any new decode.
        holder.imageApp.tag = null
        holder.imageApp.setImageDrawable(null)
        holder.imageApp.visibility = View.GONE
        if (filepath != null){
            if (FilesUtil.exists(filepath)){
                // The tag records which file this holder now expects, and the posted callback
                // compares against it.
                holder.imageApp.tag = filepath
                executorService.submit {

                    try {
                        val bitmap = BitmapFactory.decodeFile(filepath)
                        // A file that cannot be decoded gives null and leaves the image hidden.
                        if (bitmap != null){
                            handler.post {
                                // The holder may have been rebound to another item meanwhile
                                if (filepath == holder.imageApp.tag){
                                    holder.imageApp.setImageBitmap(bitmap)
                                    holder.imageApp.visibility = View.VISIBLE
                                }
                            }
                        }
                    } catch (e: Exception){}
                }
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {

        // With no payload, RecyclerView's default implementation does a full bind through the
        // two-argument overload.
        if (payloads.isEmpty()){
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        val item = items[position]
        // Several payloads can arrive together when changes coalesce before a bind, and unknown
        // strings are ignored.
        payloads.forEach {
            if (it == "description"){
                holder.descriptionText.text = item.description
            } else if (it == "progress"){
                holder.progressBar.progress = item.progress
                holder.progressText.text = "${StringUtils.leftPad(item.progress.toString(), 3, ' ')} %"
            }
        }

    }

    override fun getItemCount(): Int = items.count()

    fun setItemProgress(position: Int, progress: Int) {

        // Out-of-range positions are ignored without notifying.
        if (position < 0 || position >= itemCount) {
            return
        }

        items[position].progress = progress
        // The "progress" string must match the check in the partial bind, so the image is not
        // reloaded.
        notifyItemChanged(position, "progress")
    }

    fun setItemDescription(position: Int, description: String){
        if (position < 0 || position >= itemCount) {
            return
        }
        items[position].description = description
        notifyItemChanged(position, "description")
    }

    fun release(){
        // shutdownNow interrupts running decodes and drops queued ones, and the guard makes
        // repeated calls do nothing.
        if (!executorService.isShutdown){
            executorService.shutdownNow()
        }
    }
}
