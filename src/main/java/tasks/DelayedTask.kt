package tasks

/** The More tab's name for the posted task runner (kind 17 fills the menu). */
typealias DelayedTask = app.bridge.TaskDispatcher
