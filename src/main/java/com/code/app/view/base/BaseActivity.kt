package com.code.app.view.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.downloader.query.AppHelpers
import com.google.android.gms.internal.measurement.q1_2
import databinding.ActivityMainBinding

/**
 * Base of the app's screens. onCreate injects the dependencies, inflates and binds
 * [ActivityMainBinding] and then asks for the remote app config, whose callback
 * ([configCallback]) finishes the screen's set-up.
 */
abstract class BaseActivity : AppCompatActivity() {

    /** The night mode this activity was created with; a different default recreates it. */
    var nightMode: Int = AppCompatDelegate.MODE_NIGHT_UNSPECIFIED

    /** The app language this activity was created with; a different one recreates it. */
    var language: String = ""

    /** This activity's AppCompat delegate. */
    val compatDelegate: AppCompatDelegate get() = delegate

    override fun onCreate(savedInstanceState: Bundle?) {
        q1_2.h(this)?.inject(this)
        nightMode = AppCompatDelegate.getDefaultNightMode()
        language = AppHelpers.getPreferredLanguage(this)
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBindingCreated(binding)
        loadConfig(configCallback())
    }

    /** Keeps the inflated views. */
    protected abstract fun onBindingCreated(binding: ActivityMainBinding)

    /** Called with the loaded config (or null) and the error (or null). */
    protected abstract fun configCallback(): (Any?, Any?) -> Any?

    /** Loads the remote app config and hands it to [callback]. */
    protected abstract fun loadConfig(callback: (Any?, Any?) -> Any?)
}
