/*
 * Holds one recharge option, with ten text fields filled through setters. Only the title and
 * subtitle can be read back, and RechargeProviderFragment joins them into a list label. Every
 * other field can be set but has no getter here.
 */
package com.bralevel.mpay;

public class ProviderRecord {

    private String reference;
    private String typeName;
    private String date;
    private String title;
    private String subtitle;
    private String amount;
    private String status;
    private String remarks;
    private String extraInfo;
    private String footer;


    public String getTitle() {
        return title;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
