/*
 * Screen that lists the DownloadItem entries passed in the launching intent and updates their
 * progress and descriptions from local broadcasts. onCreate sets up the list, builds the adapter
 * from the intent array and then registers two receivers; onDestroy releases the adapter and
 * unregisters them. A progress update targets either the item with a given appId or the item at
 * currentIndex, which advances as each app finishes. The screen closes once the index passes the
 * last item or when a close broadcast arrives.
 */
package com.obrovio.core.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrovio.core.R
import com.obrovio.core.adapter.DownloadApplicationsAdapter
import com.obrovio.core.adapter.items.DownloadItem

class DownloadApplicationsActivity : AppCompatActivity() {

    private lateinit var downloadAdapter: DownloadApplicationsAdapter
    /**
     * Index of the item being processed when a broadcast carries no appId; only nextApp broadcasts
     * advance it.
     */
    private var currentIndex: Int = 0
    private lateinit var downloadItems: Array<DownloadItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        initUi()
        loadList()
        registerReceivers()
    }

    override fun onDestroy() {
        super.onDestroy()
        downloadAdapter.release()
        unregisterReceivers()
    }

    private fun initUi() {
        findViewById<RecyclerView>(R.id.list_items)?.apply {
            val layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
            setLayoutManager(layoutManager)
        }
    }

    private fun loadList() {
        // Both receivers read downloadItems and downloadAdapter, so these are set before
        // registerReceivers runs in onCreate.
        downloadItems = DownloadItem.toArray(intent.getParcelableArrayExtra("DownloadItems"))
        downloadAdapter = DownloadApplicationsAdapter(downloadItems)
        findViewById<RecyclerView>(R.id.list_items)!!.adapter = downloadAdapter
    }

    private fun registerReceivers(){
        LocalBroadcastManager.getInstance(this).registerReceiver(updateDownloadItemReceiver, IntentFilter("com.obrovio.core.action.UPDATE_ITEM"))
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, IntentFilter("com.obrovio.core.CLOSE"))
    }

    private fun unregisterReceivers(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateDownloadItemReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver)
    }

    private val updateDownloadItemReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Every extra is read through a non-null assertion, so the broadcast must carry a
            // bundle; a missing appId reads as 0.
            val progress = intent.extras!!.getInt("progress")
            val description = intent.extras!!.getString("description")
            val nextApp = intent.extras!!.getBoolean("nextApp")
            val appId = intent.extras!!.getLong("appId", 0)

            if (nextApp) {
                currentIndex++
                if (currentIndex >= downloadItems.size){
                    finish()
                    return
                }
            } else {
                var currentItemIndex = currentIndex
                // An appId that is not in the list gives -1, and the update is dropped.
                if (appId > 0) {
                    currentItemIndex = getItemIndexByAppId(appId)
                }
                if (currentItemIndex >= 0) {
                    val item = downloadItems[currentItemIndex]
                    // A negative progress skips the progress update but still lets the description
                    // through.
                    if (progress >= 0) {
                        // Without an app id the progress is reported as a delta for the current item
                        if(appId == 0L){
                            item.incrementProgress(progress)
                        }else{
                            item.setProgress(progress)
                        }
                        // The adapter receives the item's stored progress after the update, not
                        // the raw broadcast value.
                        downloadAdapter.setItemProgress(currentItemIndex, item.progress)
                    }
                    if (description != null) {
                        downloadAdapter.setItemDescription(
                            currentItemIndex,
                            description
                        )
                    }
                }
            }
        }
    }
    private val closeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    /**
     * Linear search that returns the first index whose appId matches, or -1 when none does.
     */
    private fun getItemIndexByAppId(appId: Long):Int{
        for(i in downloadItems.indices) {
            if(downloadItems[i].appId == appId){
                return i
            }
        }
        return -1
    }
}
