// Stand-in for Firebase Sessions types (not served) that the merged session code names:
// the data-collection and log-environment enums, the session event and its encoder.
package com.google.firebase.sessions

import org.json.JSONObject

/** No data-collection status is made here, so none of its states is named. */
enum class DataCollectionState

enum class LogEnvironment { LOG_ENVIRONMENT_PROD }

/** One session event: its type, the session id and when the session started. */
class SessionEvent(val eventType: String, val sessionId: String, val timestampUs: Long)

object SessionEvents {
    @JvmField
    val SESSION_EVENT_ENCODER = Encoder()

    class Encoder {
        fun encode(event: SessionEvent): String = JSONObject()
            .put("event_type", event.eventType)
            .put("session_id", event.sessionId)
            .put("event_timestamp_us", event.timestampUs)
            .toString()
    }
}

/** Firebase sessions' event logger: [app.bridge.MultiCallback.e] sends a session event on the transport. */
typealias EventGDTLogger = app.bridge.MultiCallback
