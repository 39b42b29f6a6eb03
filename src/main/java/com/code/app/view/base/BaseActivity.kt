package com.code.app.view.base

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.bridge.TaskDispatcher
import app.downloader.query.AppHelpers
import app.util.AppUtils
import app.di.DiComponent
import databinding.ActivityMainBinding

/**
 * Base of the app's screens. onCreate injects the dependencies, inflates and binds
 * [ActivityMainBinding] and then asks for the remote app config, whose callback
 * ([configCallback]) finishes the screen's set-up. It runs in the app's language and night mode;
 * on resume a changed one recreates it (TaskDispatcher kind 14).
 */
abstract class BaseActivity : AppCompatActivity() {

    /** The night mode chosen in Settings when this activity was created; a different one recreates it. */
    var nightMode: Int = AppCompatDelegate.MODE_NIGHT_UNSPECIFIED

    /** The app language this activity was created with; a different one recreates it. */
    var language: String = ""

    /** This activity's AppCompat delegate. */
    val compatDelegate: AppCompatDelegate get() = delegate

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppHelpers.withAppLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DiComponent.of(this)?.inject(this)
        nightMode = AppUtils.getDarkModeStatus(this)
        // The stored mode, made global as kind 14 does, so that this and the screens it opens start in it.
        AppCompatDelegate.setDefaultNightMode(nightMode)
        language = AppHelpers.getPreferredLanguage(this)
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBindingCreated(binding)
        loadConfig(configCallback())
    }

    override fun onResume() {
        super.onResume()
        TaskDispatcher(this, 14).run()
    }

    /** Keeps the inflated views. */
    protected abstract fun onBindingCreated(binding: ActivityMainBinding)

    /** Called with the loaded config (or null) and the error (or null). */
    protected abstract fun configCallback(): (Any?, Any?) -> Any?

    /** Loads the remote app config and hands it to [callback]. */
    protected abstract fun loadConfig(callback: (Any?, Any?) -> Any?)
}
