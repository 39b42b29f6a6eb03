/*
 * Central toast helper. Every show variant leads to show(Context, CharSequence), which skips the
 * toast for a dying activity and otherwise shows a short toast through ToastCompat.
 */
package ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import me.drakeet.support.toast.ToastCompat

/**
 * The app's toasts. They go through ToastCompat, so a toast whose window token is gone (the
 * activity closed meanwhile) is dropped instead of crashing.
 */
object ToastUtils {

    /** True while [activity] is neither finishing nor destroyed, so a toast or dialog may show. */
    @JvmStatic
    fun isAlive(activity: Activity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    /** The rate dialog's name for [isAlive]. */
    @JvmStatic
    fun canShowToast(activity: Activity?): Boolean = isAlive(activity)

    /**
     * Resolves the resource with getText, so styled text keeps its spans.
     */
    @JvmStatic
    fun show(context: Context, resId: Int) = show(context, context.getText(resId))

    @JvmStatic
    fun show(context: Context, text: CharSequence) {
        // Only an Activity context is checked; an application or service context always reaches
        // ToastCompat.
        if (context is Activity && !isAlive(context)) return
        ToastCompat.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /** The names other screens give [show]. */
    @JvmStatic
    fun showToast(context: Context, resId: Int) = show(context, resId)

    /**
     * showResource, showTextRes and showMessage are further aliases of the resource overload, all
     * with short duration.
     */
    @JvmStatic
    fun showResource(context: Context, resId: Int) = show(context, resId)

    @JvmStatic
    fun showTextRes(context: Context, resId: Int) = show(context, resId)

    @JvmStatic
    fun showText(context: Context, text: CharSequence) = show(context, text)

    @JvmStatic
    fun showMessage(context: Context, resId: Int) = show(context, resId)
}
