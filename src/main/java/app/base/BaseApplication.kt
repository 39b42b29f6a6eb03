/*
 * Injects the graph right after super.onCreate. The cast fails unless the application is a
 * MainApplication.
 */
package app.base

import android.app.Application
import app.di.DiComponent
import com.code.app.MainApplication

/** Builds the app's object graph and hands it to MainApplication's fields before its onCreate runs on. */
abstract class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        DiComponent(this as MainApplication).inject(this)
    }
}
