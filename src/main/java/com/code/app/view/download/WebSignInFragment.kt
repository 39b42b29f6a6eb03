/*
 * Hosts a WebView under a toolbar, both built in code; its cookies are accepted and flushed to
 * storage when the view goes away. onCreateView builds the views and stores them in binding.
 * onViewCreated then reads the saved option, sets the menu item's check and title from it,
 * configures the WebView and loads the URL argument. The binding exists only between onCreateView
 * and onDestroyView.
 */
package com.code.app.view.download

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.bridge.TaskRouter
import com.code.app.R
import prefs.PreferencesProvider

/**
 * Signs in to a site in a web page, so that its cookies serve the later lookups. The toolbar
 * turns the signed-in lookups on or off ([isOptionEnabled], saved under [optionPrefKey]) and
 * reloads the page.
 */
class WebSignInFragment : Fragment() {
    var isOptionEnabled = false
    val optionPrefKey: String get() = getString(R.string.pref_key_use_sign_in)
    private var binding: Binding? = null

    /** The screen's views: the toolbar above the page. */
    class Binding(val root: View, val toolbar: Toolbar, val webView: WebView)

    /**
     * Valid only between onCreateView and onDestroyView; at other times binding is null and the !!
     * throws.
     */
    fun getBinding(): Binding = binding!!

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val toolbar = Toolbar(context)
        val webView = WebView(context)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Height 0 with weight 1 lets the page fill all the height left under the toolbar.
            addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        binding = Binding(root, toolbar, webView)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = getBinding()
        // Read from the default preferences; false when the key was never saved.
        isOptionEnabled = PreferencesProvider.getDefault(requireContext()).getBoolean(optionPrefKey, false)
        binding.toolbar.title = getString(R.string.title_sign_in)
        binding.toolbar.inflateMenu(R.menu.menu_web_sign_in)
        binding.toolbar.menu.findItem(R.id.action_sign_in_option)?.apply {
            isChecked = isOptionEnabled
            title = getString(if (isOptionEnabled) R.string.sign_in_option_on else R.string.sign_in_option_off)
        }
        binding.toolbar.setOnMenuItemClickListener(TaskRouter(this, 0))
        // Scripts and DOM storage are switched on so the page's own sign-in logic can run inside
        // the WebView.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        // With a WebViewClient set, links and redirects open inside this WebView instead of being
        // handed to another app.
        binding.webView.webViewClient = WebViewClient()
        CookieManager.getInstance().setAcceptCookie(true)
        // Without a URL argument the page stays blank.
        arguments?.getString(ARG_URL)?.let { binding.webView.loadUrl(it) }
    }

    fun refreshPage() {
        // Does nothing when no view exists.
        binding?.webView?.reload()
    }

    override fun onDestroyView() {
        // Cookies are flushed before the WebView is destroyed, so the sign-in gathered here is
        // kept on disk.
        CookieManager.getInstance().flush()
        binding?.webView?.destroy()
        binding = null
        super.onDestroyView()
    }

    companion object {
        /** The sign-in page to open. */
        const val ARG_URL = "url"
    }
}
