package com.code.app.view.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.di.DiComponent

/**
 * Base of the app's content fragments: dependencies are injected on attach, the view comes from
 * [createContentView], [setupViews] then [onViewsReady] run once it exists, and the start/stop and
 * pause/resume of the fragment are passed on to the subclass.
 */
abstract class BaseFragment : Fragment() {

    override fun onAttach(context: Context) {
        DiComponent.of(context)?.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createContentView()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        onViewsReady()
    }

    override fun onStart() {
        super.onStart()
        onStarted()
    }

    override fun onStop() {
        onStopped()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        resumeTracking()
    }

    override fun onPause() {
        pauseTracking()
        super.onPause()
    }

    /** The fragment's view, inflated and bound. */
    abstract fun createContentView(): View

    abstract fun setupViews()

    /** Runs after [setupViews]; the place for set-up that needs the views and the data. */
    open fun onViewsReady() {}

    abstract fun onStarted()

    abstract fun onStopped()

    open fun pauseTracking() {}

    open fun resumeTracking() {}

    /** The view model of the given type, scoped to this fragment. */
    fun <T : ViewModel> getViewModel(type: Class<T>): T = ViewModelProvider(this)[type]
}
