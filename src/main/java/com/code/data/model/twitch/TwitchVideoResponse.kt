package com.code.data.model.twitch

import com.google.gson.annotations.SerializedName

/** A Twitch video list answer: `data` holds one description per video. */
class TwitchVideoResponse {
    @SerializedName("data")
    var data: List<Desc> = ArrayList()

    class Desc {
        @SerializedName("id")
        var id: String? = null
        @SerializedName("title")
        var title: String? = null
        @SerializedName("url")
        var url: String? = null
        @SerializedName("thumbnail_url")
        var thumbnailUrl: String? = null
        @SerializedName("duration")
        var duration: String? = null
    }
}
