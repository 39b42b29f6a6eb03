package listbase

/** The More tab's name for the activity that holds the drawer. */
typealias NavigationHost = com.code.app.view.main.MainActivity
