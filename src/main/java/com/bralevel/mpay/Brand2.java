/*
 * Holds one brand as parsed from a brand-list response, along with the name of the category it was
 * requested under. Only the name and the two ids have getters, so the description, image path and
 * category name can be set but not read back here.
 */
package com.bralevel.mpay;

public class Brand2 {

    private String brandName;
    private String brandId;
    private String categoryId;
    private String categoryName;
    private String brandDescription;
    private String brandImagePath;

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setBrandDescription(String description) {
        this.brandDescription = description;
    }

    public void setBrandImagePath(String path) {
        this.brandImagePath = path;
    }
    public void setCategoryName(String name) { this.categoryName = name;}
}
