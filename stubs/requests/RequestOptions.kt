// Stand-in for Crashlytics' CurrentTimeProvider handed to the settings transform.
package requests

class RequestOptions
