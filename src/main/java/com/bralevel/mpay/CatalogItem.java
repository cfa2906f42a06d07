/*
 * Plain holder for one catalog entry's attributes, filled through setters. getKey supplies the map
 * key that Brand uses to store the entry.
 */
package com.bralevel.mpay;

public class CatalogItem {

    /**
     * All fields are strings stored exactly as given. Nothing here parses or checks them, and a
     * field that is never set stays null.
     */
    private String id;
    private String name;
    private String status;
    private String type;
    private String amount;
    private String balance;
    private String label;
    private String owner;
    private String title;
    private String reference;
    /**
     * Key under which Brand.addItem files this item. Items whose key is never set all map to the
     * HashMap's single null key and replace one another.
     */
    private String key;
    private String date;
    private String expiry;
    private String note;
    private String kind;

    public CatalogItem() {

    }

    /**
     * Read by Brand.addItem; it returns null until setKey has been called.
     */
    public String getKey() {
        return this.key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBalance() {
        return balance;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKind() {
        return kind;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
