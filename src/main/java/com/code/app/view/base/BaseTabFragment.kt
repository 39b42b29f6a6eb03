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
 * Base of a tab (the More tab): dependencies are injected on attach, the view comes from
 * [createView]; once it exists the tab sets up its views, shows its empty state and loads its data.
 */
abstract class BaseTabFragment : Fragment() {

    override fun onAttach(context: Context) {
        DiComponent.of(context)?.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        createView()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        onInitEmpty()
        loadData()
    }

    abstract fun createView(): View

    abstract fun setupViews()

    /** Shows the tab's state before its data arrives. */
    abstract fun onInitEmpty()

    abstract fun loadData()

    /** The fragment's own view model of class [cls]. */
    fun <T : ViewModel> obtainViewModel(cls: Class<T>): T = ViewModelProvider(this)[cls]
}
