/*
 * Holds a named, typed group of RechargeProduct entries. getEntries hands out the group's own
 * list, created empty, so callers add entries through it.
 */
package com.bralevel.mpay;

import java.io.Serializable;
import java.util.ArrayList;

public class TransactionGroup implements Serializable {

    private String name;
    private String type;

    private ArrayList<RechargeProduct> entries = new ArrayList<RechargeProduct>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<RechargeProduct> getEntries() {
        return entries;
    }

}
