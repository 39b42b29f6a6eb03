/*
 * Maps one JSON object of Pinterest image variants, keyed by labels such as "236x" or "orig", onto
 * twelve PinterestImage fields through Gson's SerializedName. Gson reads and writes the fields
 * directly rather than through the accessors. A key missing from the JSON leaves its field null,
 * so callers must check each variant before use.
 */
package com.code.data.model.pinterest;

import com.google.gson.annotations.SerializedName;

public final class PinterestImageList {
    @SerializedName("136x")
    private PinterestImage image136x;
    @SerializedName("170x")
    private PinterestImage image170x;
    @SerializedName("236x")
    private PinterestImage image236x;
    @SerializedName("474x")
    private PinterestImage image474x;
    @SerializedName("564x")
    private PinterestImage image564x;
    /**
     * The JSON key is "600x315", while the field and its accessors keep only its first part.
     */
    @SerializedName("600x315")
    private PinterestImage image600x;
    @SerializedName("60x")
    private PinterestImage image60x;
    @SerializedName("736x")
    private PinterestImage image736x;
    @SerializedName("750x")
    private PinterestImage image750x;
    @SerializedName("orig")
    private PinterestImage imageOrig;
    /**
     * "originals" and "orig" are separate keys with separate fields; one being present says
     * nothing about the other.
     */
    @SerializedName("originals")
    private PinterestImage imageOriginal;
    /**
     * The key "origPng" maps to imagePng, so the getter and setter are named after the field, not
     * the key.
     */
    @SerializedName("origPng")
    private PinterestImage imagePng;

    /**
     * Each getter returns the field as Gson left it: null when its key was absent or held JSON
     * null.
     */
    public final PinterestImage getImage136x() {
        return this.image136x;
    }

    public final PinterestImage getImage170x() {
        return this.image170x;
    }

    public final PinterestImage getImage236x() {
        return this.image236x;
    }

    public final PinterestImage getImage474x() {
        return this.image474x;
    }

    public final PinterestImage getImage564x() {
        return this.image564x;
    }

    public final PinterestImage getImage600x() {
        return this.image600x;
    }

    public final PinterestImage getImage60x() {
        return this.image60x;
    }

    public final PinterestImage getImage736x() {
        return this.image736x;
    }

    public final PinterestImage getImage750x() {
        return this.image750x;
    }

    public final PinterestImage getImageOrig() {
        return this.imageOrig;
    }

    public final PinterestImage getImageOriginal() {
        return this.imageOriginal;
    }

    public final PinterestImage getImagePng() {
        return this.imagePng;
    }

    /**
     * Setters store the given object as is; a null clears that variant, and a default Gson
     * instance then leaves its key out when serializing.
     */
    public final void setImage136x(PinterestImage pinterestImage) {
        this.image136x = pinterestImage;
    }

    public final void setImage170x(PinterestImage pinterestImage) {
        this.image170x = pinterestImage;
    }

    public final void setImage236x(PinterestImage pinterestImage) {
        this.image236x = pinterestImage;
    }

    public final void setImage474x(PinterestImage pinterestImage) {
        this.image474x = pinterestImage;
    }

    public final void setImage564x(PinterestImage pinterestImage) {
        this.image564x = pinterestImage;
    }

    public final void setImage600x(PinterestImage pinterestImage) {
        this.image600x = pinterestImage;
    }

    public final void setImage60x(PinterestImage pinterestImage) {
        this.image60x = pinterestImage;
    }

    public final void setImage736x(PinterestImage pinterestImage) {
        this.image736x = pinterestImage;
    }

    public final void setImage750x(PinterestImage pinterestImage) {
        this.image750x = pinterestImage;
    }

    public final void setImageOrig(PinterestImage pinterestImage) {
        this.imageOrig = pinterestImage;
    }

    public final void setImageOriginal(PinterestImage pinterestImage) {
        this.imageOriginal = pinterestImage;
    }

    public final void setImagePng(PinterestImage pinterestImage) {
        this.imagePng = pinterestImage;
    }
}
