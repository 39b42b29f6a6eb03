/*
 * Gson fills one image size from JSON; a missing url stays null and missing sizes stay 0.
 */
package com.code.data.model.pinterest

import com.google.gson.annotations.SerializedName

/** One size of a Pinterest image. */
class PinterestImage {
    @SerializedName("url")
    var url: String? = null
    @SerializedName("width")
    var width: Int = 0
    @SerializedName("height")
    var height: Int = 0
}
