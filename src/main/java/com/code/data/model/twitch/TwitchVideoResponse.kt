/*
 * Gson reads a Twitch video list answer; when the data key is absent, data stays an empty list.
 */
package com.code.data.model.twitch

import com.google.gson.annotations.SerializedName

/** A Twitch video list answer: `data` holds one description per video. */
class TwitchVideoResponse {
    @SerializedName("data")
    var data: List<Desc> = ArrayList()

    /** One video's description; no lookup reads its fields. */
    class Desc
}
