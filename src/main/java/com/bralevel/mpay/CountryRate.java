/*
 * Holds one country's transfer data: a name, a flat fee, and currencies paired by index with
 * exchange rates, kept in step by addExchangeRate.
 */
package com.bralevel.mpay;

import java.util.ArrayList;
import java.util.List;

public class CountryRate {
    String countryName;
    List<String> currencies;
    List<Long> exchangeRates;
    long transactionFees;

    /**
     * Both lists start empty rather than null, so a caller can loop over them before any rate has
     * been added.
     */
    public CountryRate() {
        this.currencies = new ArrayList<>();
        this.exchangeRates = new ArrayList<>();
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * Each call appends to both lists, so index i of each list always refers to the same currency
     * and rate pair.
     */
    public void addExchangeRate(String currency, Long exchangeRate) {
        this.exchangeRates.add(exchangeRate);
        this.currencies.add(currency);
    }

    public List<String> getCurrencies() {
        return currencies;
    }

    public List<Long> getExchangeRates() {
        return exchangeRates;
    }

    public long getTransactionFees() {
        return transactionFees;
    }

    public void setTransactionFees(long transactionFees) {
        this.transactionFees = transactionFees;
    }
}
