/*
 * Forwards every activity-result callback to onPermissionResult, so implementers write only that
 * one method.
 */
package result

import androidx.activity.result.ActivityResultCallback

/** Gets the answer of a permission request made through an activity-result launcher. */
interface PermissionCallback<T> : ActivityResultCallback<T> {

    fun onPermissionResult(isGranted: T?)

    override fun onActivityResult(result: T) = onPermissionResult(result)
}
