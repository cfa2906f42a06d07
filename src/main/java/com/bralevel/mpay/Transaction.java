/*
 * Holds one transaction record as plain strings, filled through setters and read through getters,
 * and toString lists every field for logging. Amounts, balance and date stay as text, so callers
 * format them for display, as Transaction_detail does with AppUtils.formatAmount. No value is
 * checked or converted when set.
 */
package com.bralevel.mpay;

public class Transaction {


    /**
     * Every field starts as null; only the fields given a setter below can be filled from outside
     * the class.
     */
    private String status;
    private String operation_code;
    private String agency_code;
    private String dest_fee;
    private String src_fee;
    private String type;
    private String dest_account_type;
    private String source_account_name;
    private String source_account_type;
    private String currency;

    /**
     * Kept exactly as given rather than as numbers, so any parsing or rounding happens in the
     * caller.
     */
    private String balance;
    private String amount;
    private String date;
    private String dest_login;
    private String source_login;
    private String note;
    private String transaction_code;
    private String merchant_name;


    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    public void setMerchantName(String merchant_name) {
        this.merchant_name = merchant_name;
    }
    /**
     * @return the currency
     */
    public String getCurrency() {
        return currency;
    }
    public void setDestAccountType(String dest_account_type) {
        this.dest_account_type = dest_account_type;
    }
    /**
     * @return the amount
     */
    public String getAmount() {
        return amount;
    }
    public void setType(String type) {
        this.type = type;
    }
    /**
     * @return the date
     */
    public String getDate() {
        return date;
    }
    public void setSourceAccountName(String source_account_name) {
        this.source_account_name = source_account_name;
    }

    /**
     * Returns null until setDestLogin is called. Transaction_detail compares this value with the
     * user's login to pick the other party.
     */
    public String getDestLogin() {
        return dest_login;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    /**
     * @return the source_login
     */
    public String getSourceLogin() {
        return source_login;
    }
    public void setAmount(String amount) {
        this.amount = amount;
    }
    /**
     * @return the balance
     */
    public String getBalance() {
        return balance;
    }


    public void setDate(String date) {
        this.date = date;
    }
    /**
     * @return the note
     */
    public String getNote() {
        return note;
    }
    public void setDestLogin(String dest_login) {
        this.dest_login = dest_login;
    }

    /**
     * @return the transaction_code
     */
    public String getTransactionCode() {
        return transaction_code;
    }
    public void setSourceLogin(String source_login) {
        this.source_login = source_login;
    }
    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setNote(String note) {
        this.note = note;
    }


    public void setTransactionCode(String transaction_code) {
        this.transaction_code = transaction_code;
    }

    @Override
    public String toString() {
        // Each field is appended as its name, a space and its value, with ", " between entries. A
        // null field appears as the text null because string concatenation converts it.
        StringBuffer result = new StringBuffer();
        result.append("status "+status);
        result.append(", operation_code "+operation_code);
        result.append(", agency_code "+agency_code);
        result.append(", dest_fee "+dest_fee);
        result.append(", src_fee "+src_fee);
        result.append(", type "+type);
        result.append(", dest_account_type "+dest_account_type);
        result.append(", source_account_name "+source_account_name);
        result.append(", source_account_type "+source_account_type);
        result.append(", currency "+currency);
        result.append(", balance "+balance);
        result.append(", amount "+amount);
        result.append(", date "+date);
        result.append(", dest_login "+dest_login);
        result.append(", source_login "+source_login);
        result.append(", note "+note);
        result.append(", transaction_code "+transaction_code);
        result.append(", merchant_name "+merchant_name);

                return result.toString();
    }
}
