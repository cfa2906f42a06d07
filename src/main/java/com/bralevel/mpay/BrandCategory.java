/*
 * Holds one brand category: its display name, and the id that BrandListFragment sends as
 * category_id when it asks for brands. The category code can be set but not read.
 */
package com.bralevel.mpay;

public class BrandCategory {

    private String name;
    private String id;
    private String categoryCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }
}
