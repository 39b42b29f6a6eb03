package com.code.app.view.binding

import androidx.databinding.DataBindingComponent
import androidx.databinding.DataBindingUtils

/** The app's data-binding component: every binding gets the same binding-adapter object. */
class DefaultDataBindingComponent : DataBindingComponent {
    private val dataBindingUtils = DataBindingUtils()

    override fun getDataBindingUtils(): DataBindingUtils = dataBindingUtils
}
