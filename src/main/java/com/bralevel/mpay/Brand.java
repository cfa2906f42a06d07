/*
 * Named group of catalog items kept in a map keyed by each item's key. Adding an item whose key is
 * already present replaces the earlier item.
 */
package com.bralevel.mpay;

import java.util.HashMap;
import java.util.Map;

public class Brand {
    private String name;
    Map<String, CatalogItem> items = new HashMap<String, CatalogItem>();

    public Map<String, CatalogItem> getItems() {
        return items;
    }

    public Brand() {

    }

    public void setName(String name) {
        this.name = name;
    }

    public void addItem(CatalogItem item) {
        items.put(item.getKey(), item);
    }

    public String getName() {
        return name;
    }
}
