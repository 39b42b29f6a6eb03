package com.code.app.view.main.listinput

/** The list editor's keyboard action: the same adding as its add button. */
typealias ListInputEditorActionListener = ListInputAddClickListener
