// Stand-in for Firebase Installations (FirebaseInstallationsApi / FirebaseInstallations): a local
// installation id, made once and kept in the app's private preferences.
package app.ids

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

interface IdProviderApi {
    fun getId(): Task<String>
}

class IdProvider(private val context: Context) : IdProviderApi {
    override fun getId(): Task<String> {
        val prefs = context.getSharedPreferences("platform_installation", Context.MODE_PRIVATE)
        // A random UUID kept only on this device, unlike Firebase's id, which is registered with
        // its backend.
        val id = prefs.getString("fid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("fid", it).apply()
        }
        return Tasks.forResult(id)
    }
}
