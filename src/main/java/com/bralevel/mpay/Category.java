/*
 * Named, coded group of brands kept in a map keyed by brand name. A brand's name must be set
 * before addBrand, and a repeated name replaces the earlier brand.
 */
package com.bralevel.mpay;

import java.util.HashMap;
import java.util.Map;

public class Category {

    private String code;
    private String name;
    private Map<String, Brand> brands = new HashMap<String, Brand>();

    public Category() {

    }

    public Map<String, Brand> getBrands() {
        return brands;
    }

    public void addBrand(Brand brand) {
        brands.put(brand.getName(), brand);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
