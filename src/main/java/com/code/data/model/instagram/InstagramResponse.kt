/*
 * Gson maps a post lookup's JSON onto these nested holders. The root's graphql object holds the
 * post as a ShortCodeMedia. For a carousel, its children list edges, and each edge wraps one more
 * ShortCodeMedia for a slot, so one reader handles both a post and its slots.
 */
package com.code.data.model.instagram

import com.google.gson.annotations.SerializedName

/** The post lookup answer of the Instagram API: `graphql.shortcode_media`, with carousel children. */
class InstagramResponse {
    /**
     * lateinit: when the JSON has no graphql object, the field stays unset and reading it throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("graphql")
    lateinit var graphql: Graphql

    class Graphql {
        @SerializedName("shortcode_media")
        lateinit var shortCodeMedia: ShortCodeMedia
    }

    class ShortCodeMedia {
        @SerializedName("id")
        var id: String? = null
        @SerializedName("shortcode")
        var shortcode: String? = null
        @SerializedName("is_video")
        var isVideo: Boolean = false
        @SerializedName("display_url")
        var displayUrl: String? = null
        @SerializedName("video_url")
        var videoUrl: String? = null
        @SerializedName("video_duration")
        var videoDuration: Double = 0.0
        @SerializedName("dimensions")
        var dimensions: Dimensions? = null
        @SerializedName("owner")
        var owner: Owner? = null
        @SerializedName("edge_sidecar_to_children")
        var children: Children? = null
    }

    class Dimensions {
        @SerializedName("width")
        var width: Int = 0
        @SerializedName("height")
        var height: Int = 0
    }

    class Owner {
        @SerializedName("username")
        var username: String? = null
    }

    class Children {
        @SerializedName("edges")
        var edges: List<Edge>? = null
    }

    class Edge {
        /**
         * node reuses ShortCodeMedia, so a carousel slot carries the same fields as the post
         * itself.
         */
        @SerializedName("node")
        lateinit var shortCodeMedia: ShortCodeMedia
    }
}
