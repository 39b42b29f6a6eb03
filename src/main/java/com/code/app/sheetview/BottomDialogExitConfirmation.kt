package com.code.app.sheetview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Content view of the exit confirmation bottom dialog (the native ad shown when leaving the app). */
class BottomDialogExitConfirmation @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
