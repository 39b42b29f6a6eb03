// Stand-in for play-services-base's client internals: a bound client and its binder proxy.
package remote

import android.os.IBinder

class RemoteClient(val service: Any?)

class RemoteServiceProxy(val remote: IBinder, val descriptor: String)
