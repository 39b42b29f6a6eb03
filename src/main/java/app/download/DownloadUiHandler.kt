/*
 * Routes many small UI and data callbacks through one function type. Each instance stores an
 * integer kind and a target chosen at construction. invoke casts both its argument and the target
 * to the types that kind expects, then acts. The kinds cover identity and equality tests, sheet
 * and alert setup, completing a pending request, opening settings, forwarding values to observers
 * and highlighting a row for a guide tooltip. Instances hold no mutable state. An argument of the
 * wrong type for the kind fails at the cast.
 */
package app.download

import actions.ViewHighlighter
import alert.AlertBuilder
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import databinding.ListScreenBinding
import base.BaseViewHolder
import base.Navigator
import com.adsource.lib.DefaultBannerAdDisplayView
import com.code.app.sheetview.SheetView
import com.code.app.view.download.DownloadHostFragment
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.main.reward.RewardProfileFragment
import com.code.app.view.more.settings.SettingsActivity
import common.ViewActionListener
import databinding.TooltipBinding
import app.util.DatabaseTask
import model.GuidePage
import pager.PagerState
import selection.SelectionObserver
import sqlsupport.SupportDatabase
import storage.DatabaseOpener
import task.PendingRequest
import task.RequestScope
import text.MatchGroupList
import tutorial.GuidePageBinder

/**
 * Shared one-argument callback; [kind] selects the action that [invoke] runs on [target].
 */
class DownloadUiHandler : (Any?) -> Any? {
    /**
     * Selects the branch in invoke; any value not listed there falls through to the guide-tooltip
     * branch.
     */
    @JvmField
    val kind: Int

    /**
     * The object the chosen branch acts on; its expected type depends on kind.
     */
    @JvmField
    val target: Any?

    constructor(request: PendingRequest, scope: RequestScope) {
        // The scope argument is not stored; only the request is kept, for kind 5 to complete.
        kind = 5
        target = request
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Returns a Boolean for kinds 0 and 1, the looked-up group for 2, the DatabaseTask result for
     * 7, the delegated call's result for 9, a string for 15 and Unit for the rest.
     */
    override fun invoke(o: Any?): Any? {
        return when (kind) {
            // Tests reference identity, whereas kind 1 uses equals.
            0 -> o === target
            1 -> o == target
            2 -> (target as MatchGroupList).get(o as Int)
            3 -> {
                val content = target as View
                val sheet = o as SheetView
                // Places the target view in the sheet's content container; the safe call skips
                // this when the container is null.
                sheet.contentContainer?.addView(content)
                // Inflated with attachToRoot false, so the button is added to the action container
                // explicitly once its listener is set.
                val view = sheet.inflater?.inflate(2131558460, sheet.actionContainer, false)
                val button = view as ImageButton
                button.setImageResource(2131231083)
                button.setOnClickListener(ViewActionListener(sheet, 6))
                sheet.actionContainer?.addView(button)
                // Layout params are read after addView because the LinearLayout assigns them when
                // the child is added; the vertical gravity only takes effect once the params are
                // written back.
                val params = button.layoutParams as LinearLayout.LayoutParams
                params.gravity = Gravity.CENTER_VERTICAL
                button.layoutParams = params
                sheet.showCloseButton = false
                Unit
            }
            4 -> {
                val error = target as Exception
                val alert = o as AlertBuilder
                alert.title = "Error"
                // Falls back to a fixed text when the exception carries no message.
                alert.message = error.message ?: "Billing service is not ready for this product!"
                Unit
            }
            5 -> {
                (target as PendingRequest).complete(null)
                Unit
            }
            6 -> {
                val fragment = target as SettingsActivity.SettingsFragment
                val alert = o as AlertBuilder
                alert.titleRes = 2131952365
                // Formats the string resource with the literal "Twitch" as its argument.
                alert.message = fragment.getString(2131952170, "Twitch")
                alert.positiveButton(2131951691, null)
                Unit
            }
            7 -> (target as DatabaseTask).call()
            8 -> {
                (target as DatabaseOpener).database = o as SupportDatabase
                Unit
            }
            9 -> (target as androidx.room.v_2).g(o as androidx.room.a_2)
            10 -> {
                (target as DefaultBannerAdDisplayView).setAdVisible(o as Boolean)
                Unit
            }
            11 -> {
                val fragment = target as DownloadHostFragment
                val navigator = fragment.navigator.get() as Navigator
                val context = navigator.context
                val intent = Intent(context, SettingsActivity::class.java)
                // NEW_TASK lets startActivity succeed even when the navigator's context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                Unit
            }
            12 -> {
                val layout = target as ListScreenBinding
                val alert = o as AlertBuilder
                alert.titleRes = 2131952360
                alert.messageRes = 2131952347
                // The alert cannot be dismissed by back or outside taps, so the user must use its
                // button.
                alert.cancelable = false
                alert.customView = layout.e as ConstraintLayout
                alert.positiveButton(2131951682, null)
                Unit
            }
            13 -> {
                (target as RewardProfileFragment).refreshProfile()
                Unit
            }
            14 -> {
                (target as SelectionObserver).onChanged(o as Boolean)
                Unit
            }
            // Renders a collection element, printing a placeholder instead of recursing when the
            // element is the collection itself; a null element prints as "null".
            15 -> if (o === target) "(this Collection)" else o.toString()
            else -> {
                // In the default branch the target is a GuideController and the argument is the
                // page position.
                val controller = target as GuideController
                val position = o as Int
                // Nothing happens when the pager has no listener bound.
                val binder = (controller.pagerState as PagerState).listener as GuidePageBinder?
                if (binder != null) {
                    val pages = binder.pages as ArrayList<*>
                    val tooltip = binder.tooltip as TooltipBinding
                    val fragment = binder.fragment as DownloadListFragment
                    // The position must be a valid index into the binder's pages; otherwise the
                    // lookup throws.
                    val page = pages[position] as GuidePage
                    (tooltip.hintContainer as ConstraintLayout).visibility = View.GONE
                    (tooltip.titleText as TextView).text = page.title
                    // Highlighting needs an active guide session and a laid-out row at the same
                    // position; findViewHolderForAdapterPosition returns null for rows that are
                    // not attached, which skips the step.
                    if (fragment.guideSession != null) {
                        val holder = fragment.binding.recyclerView.findViewHolderForAdapterPosition(position)
                        if (holder is BaseViewHolder) {
                            val imageView = holder.findView(2131362257) as ImageView?
                            if (imageView != null) {
                                // The session is read into a local so it can be smart-cast; the
                                // property itself cannot be.
                                val session = fragment.guideSession
                                if (session != null) {
                                    ((session.controller as GuideController).highlighter as ViewHighlighter)
                                        .highlight(imageView)
                                }
                            }
                        }
                    }
                }
                Unit
            }
        }
    }
}
