/*
 * Shows a RecyclerView filled by a BaseListAdapter that is given MoreAppListViewModel and the
 * activity. Each row gets the app's name and description, and its icon is loaded by Glide; row
 * taps go to a TaskRouter. The title comes from the remote config when it has one, otherwise from
 * a string resource.
 */
package com.code.app.view.more.apps

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.bridge.TaskRouter
import app.downloader.query.AppHelpers
import base.BaseListAdapter
import base.BaseViewHolder
import com.bumptech.glide.Glide
import com.code.app.R
import com.code.domain.app.model.App
import app.premium.SelectorConfig

/** The "more apps" list from the remote config; a tap opens the app's store page. */
class MoreAppListActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Wraps the context with the app's chosen locale, so this screen's strings follow the
        // in-app language.
        super.attachBaseContext(AppHelpers.withAppLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = RecyclerView(this)
        setContentView(list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = SelectorConfig.appConfig.appListTitle ?: getString(R.string.more_apps)
        val viewModel = ViewModelProvider(this)[MoreAppListViewModel::class.java]
        val adapter = object : BaseListAdapter(list, R.layout.item_more_app, viewModel, this@MoreAppListActivity, null, null) {
            override fun convert(holder: BaseViewHolder, item: Any?) {
                val app = item as App
                (holder.findView(R.id.more_app_name) as TextView).text = app.name
                (holder.findView(R.id.more_app_description) as TextView).text = app.description
                Glide.with(holder.itemView).load(app.icon).into(holder.findView(R.id.more_app_icon) as ImageView)
            }
        }
        // Paging is off, so the list holds only what fetch delivers.
        adapter.loadMoreEnabled = false
        adapter.onItemClick = TaskRouter(this, 0)
        viewModel.fetch()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up closes this screen instead of navigating to a parent.
        finish()
        return true
    }
}
