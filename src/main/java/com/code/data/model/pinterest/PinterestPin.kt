/*
 * Gson reads one carousel slot; id, title and images stay null when their keys are absent.
 */
package com.code.data.model.pinterest

import com.google.gson.annotations.SerializedName

/** One slot of a Pinterest carousel pin, with its image sizes. */
class PinterestPin {
    @SerializedName("id")
    var id: String? = null
    @SerializedName("title")
    var title: String? = null
    @SerializedName("images")
    var images: PinterestImageList? = null
}
