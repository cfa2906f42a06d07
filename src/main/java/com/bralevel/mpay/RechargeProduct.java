/*
 * Serializable holder for one recharge product's attributes, all kept as strings. Its toString
 * writes every field as a labelled line.
 */
package com.bralevel.mpay;

import java.io.Serializable;

/**
 * Implementing Serializable lets an instance be stored as a serializable extra in a Bundle or
 * Intent; all of its fields are Strings, which are serializable too.
 */
public class RechargeProduct implements Serializable{

    private String name;
    private String value;
    private String currency;
    private String validity;
    /**
     * VAT figures are stored exactly as given; nothing here converts, checks or computes them.
     */
    private String exclVatValue;
    private String exclVat;
    private String inclVat;
    private String label;
    private String rechargePlan;
    private String inclVatValue;
    private String lNumber;
    private String landline;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getExclVat() {
        return exclVat;
    }

    public void setExclVat(String exclVat) {
        this.exclVat = exclVat;
    }

    public String getExclVatValue() {
        return exclVatValue;
    }

    public void setExclVatValue(String exclVatValue) {
        this.exclVatValue = exclVatValue;
    }

    public String getInclVat() {
        return inclVat;
    }

    public void setInclVat(String inclVat) {
        this.inclVat = inclVat;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getRechargePlan() {
        return rechargePlan;
    }

    public void setRechargePlan(String rechargePlan) {
        this.rechargePlan = rechargePlan;
    }

    public String getInclVatValue() {
        return inclVatValue;
    }

    public void setInclVatValue(String inclVatValue) {
        this.inclVatValue = inclVatValue;
    }

    /**
     * The output starts with a newline, and each field follows as label: value, with snake_case
     * labels such as excl_vat_value. Unset fields print as null; for example, a product with only
     * value 5 set begins name: null, then value: 5.
     */
    @Override
    public String toString() {
        return  "\nname: " + name +
                "\nvalue: " + value +
                "\ncurrency: " + currency +
                "\nvalidity: " + validity +
                "\nexcl_vat_value: " + exclVatValue +
                "\nexcl_vat: " + exclVat +
                "\nincl_vat: " + inclVat +
                "\nlabel: " + label +
                "\nrechargeplan: " + rechargePlan +
                "\nincl_vat_value: " + inclVatValue +
                "\nlnumber: " + lNumber +
                "\nlandline: " + landline;
    }
}
