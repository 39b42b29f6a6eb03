package actions

/** The update sheet's "copy link" action: DialogActionFunction kinds 1 and 2. */
typealias SheetItemAction = app.ui.dialog.DialogActionFunction
