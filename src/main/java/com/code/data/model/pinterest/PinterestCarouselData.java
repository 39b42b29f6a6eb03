/*
 * Holds the pins Gson reads from a JSON "carousel_slots" array; the list stays null when that key
 * is absent.
 */
package com.code.data.model.pinterest;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public final class PinterestCarouselData {
    @SerializedName("carousel_slots")
    private List<PinterestPin> carouselSlots;

    public final List<PinterestPin> getCarouselSlots() {
        return this.carouselSlots;
    }

    public final void setCarouselSlots(List<PinterestPin> list) {
        this.carouselSlots = list;
    }
}
