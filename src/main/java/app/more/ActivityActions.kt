/*
 * Builds and launches outgoing intents for the more tab's actions: a feedback email that carries a
 * device report, a share message with a store link, and plain URL views. Each action starts its
 * intent through the given activity. If that fails, it shows a short toast and logs an error
 * instead of throwing. An ActivityNotFoundException shows the no_email_client message, and any
 * other Exception shows the generic alert. createSpec only wraps a menu id and title resource in a
 * MoreMenuItem.
 */
package app.more

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.widget.Toast
import appconfig.TitleExtractor
import com.code.app.R
import logging.Logger

object ActivityActions {

    /**
     * The first two MoreMenuItem arguments are always null here; only the id and the title
     * resource vary.
     */
    @JvmStatic
    fun createSpec(id: Int, titleRes: Int): MoreMenuItem = MoreMenuItem(null, null, id, titleRes)

    /**
     * Does nothing for a null activity. Otherwise it opens a chooser for an email to the support
     * address resource, with the subject "<app name> Feedback". The body starts with three blank
     * lines, above the device report.
     */
    @JvmStatic
    fun sendFeedback(activity: Activity?) {
        if (activity == null) return
        
        // EXTRA_EMAIL expects a String array of recipients, so the single address goes in a
        // one-element array.
        val recipients = arrayOfNulls<String>(1)
        recipients[0] = activity.getString(R.string.email_support)
        // The version code and the version name below are fixed text in the report; they are not
        // read from the installed package.
        val formateVersionCode = "26010600"
        val subject = activity.getString(R.string.app_name) + " Feedback"
        val deviceInfo = StringBuilder()
        
        deviceInfo.append("\n\n\n")
        deviceInfo.append("-----------------------------").append("\n")
        deviceInfo.append("Please don't remove this information").append("\n")
        deviceInfo.append(" Device OS: Android ").append("\n")
        deviceInfo.append(" Device OS version: ").append(Build.VERSION.RELEASE).append("\n")
        deviceInfo.append(" App Version: ").append("26.1.6").append("\n")
        deviceInfo.append(" App Version Code: ").append(formateVersionCode).append("\n")
        deviceInfo.append(" Device Brand: ").append(Build.BRAND).append("\n")
        deviceInfo.append(" Device Model: ").append(Build.MODEL).append("\n")
        deviceInfo.append(" Device Manufacturer: ").append(Build.MANUFACTURER).append("\n")
        
        // getRealMetrics reports the full display, including system bar areas. A 1080 by 2400
        // panel ends the body as "Display Size: 1080x2400", with no trailing newline.
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val displayMetrics2 = DisplayMetrics()
        activity.windowManager.defaultDisplay.getRealMetrics(displayMetrics2)
        val height = displayMetrics2.heightPixels
        deviceInfo.append("Display Size: ").append(width).append("x").append(height)

        val intent = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type steers the chooser toward email apps rather than every text
        // handler.
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, recipients)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo.toString())
        
        try {
            // createChooser makes the app list appear each time, even when the user has set a
            // default email app.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback_mail_chooser_title)))
        } catch (exception: ActivityNotFoundException) {
            Toast.makeText(activity, activity.getString(R.string.no_email_client), Toast.LENGTH_SHORT).show()
            Logger.logError()
        } catch (exception: Exception) {
            Toast.makeText(activity, activity.getString(R.string.alert_default_error_message), Toast.LENGTH_SHORT).show()
            Logger.logError()
        }
    }

    /**
     * Ignores a null activity. The link defaults to the Play Store page of the running package,
     * with a URL-encoded referrer. A non-empty updateUrl in TitleExtractor.config replaces that
     * link.
     */
    @JvmStatic
    fun shareApp(activity: Activity?) {
        if (activity == null) return
        try {
            var updateUrl = "https://play.google.com/store/apps/details?id=" + activity.packageName + "&referrer=utm_source%3Dusers_social%26utm_medium%3Dshare"
            val appConfig = TitleExtractor.config
            // TextUtils.isEmpty is true for both null and "", so the !! below only runs on a
            // non-empty value.
            if (!TextUtils.isEmpty(appConfig.updateUrl)) {
                updateUrl = appConfig.updateUrl!!
            }
            
            val subject = activity.getString(R.string.app_name) + " - Read Manga Free"
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            // share_text is a format resource that takes two arguments: a fixed app name and the
            // chosen link.
            intent.putExtra(Intent.EXTRA_TEXT, activity.resources.getString(R.string.share_text, "VodTwit Downloader", updateUrl))
            activity.startActivity(Intent.createChooser(intent, "Share via"))
        } catch (exception: ActivityNotFoundException) {
            Toast.makeText(activity, activity.getString(R.string.no_email_client), Toast.LENGTH_SHORT).show()
            Logger.logError()
        } catch (exception: Exception) {
            Toast.makeText(activity, activity.getString(R.string.alert_default_error_message), Toast.LENGTH_SHORT).show()
            Logger.logError()
        }
    }

    /**
     * Returns silently on an empty URL. Uri.parse does not validate the string, so a URL that no
     * installed app can view ends in the ActivityNotFoundException branch.
     */
    @JvmStatic
    fun openUrl(activity: Activity, webUrl: String) {
        if (TextUtils.isEmpty(webUrl)) return
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
            activity.startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            Toast.makeText(activity, activity.getString(R.string.no_email_client), Toast.LENGTH_SHORT).show()
            Logger.logError()
        } catch (exception: Exception) {
            Toast.makeText(activity, activity.getString(R.string.alert_default_error_message), Toast.LENGTH_SHORT).show()
            Logger.logError()
        }
    }
}
