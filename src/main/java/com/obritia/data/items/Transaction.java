/*
 * Holds one transaction record as nineteen mutable fields read and written through getters and
 * setters, plus three helpers that format the stored date. All three helpers ask Utilities.getDate
 * for the same day-and-time pattern, with a tab between the day and the time. Each then splits on
 * that tab and returns both parts, only the time or only the day.
 */
package com.obritia.data.items;

import com.obritia.utils.Utilities;

public class Transaction {

    private String _id;

    private String amount_sign;

    private String cr_transaction_account;

    private String cr_transaction_wallet;

    /**
     * Boxed Double, so it is null until set; unboxing it into a double without a null check throws
     * NullPointerException.
     */
    private Double basic_amount;

    private String currency;

    /**
     * Boxed Long, passed straight to Utilities.getDate by the three formatting helpers below; it
     * is null until setDate is called.
     */
    private Long date;

    /**
     * Kept as a String, unlike basic_amount, so any arithmetic on it needs the caller to parse it
     * first.
     */
    private String fee;

    private String fee_sign;

    private String rrn;

    private String masked_pan;

    private String service_id;

    private String service_mean_name;

    private String merchant_id;

    private String terminal_id;

    private String service_rule_id;

    private String src_card_masked_pan;

    private String wallet_id;

    private String transaction_id;

    public Double getBasic_amount() {
        return basic_amount;
    }

    public void setBasic_amount(Double basic_amount) {
        this.basic_amount = basic_amount;
    }

    public String getAmount_sign() {
        return amount_sign;
    }

    public void setAmount_sign(String amount_sign) {
        this.amount_sign = amount_sign;
    }

    public String getCr_transaction_account() {
        return cr_transaction_account;
    }

    public void setCr_transaction_account(String cr_transaction_account) {
        this.cr_transaction_account = cr_transaction_account;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getFee_sign() {
        return fee_sign;
    }

    public void setFee_sign(String fee_sign) {
        this.fee_sign = fee_sign;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getService_id() {
        return service_id;
    }

    public void setService_id(String service_id) {
        this.service_id = service_id;
    }

    public String getService_rule_id() {
        return service_rule_id;
    }

    public void setService_rule_id(String service_rule_id) {
        this.service_rule_id = service_rule_id;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public String getWallet_id() {
        return wallet_id;
    }

    public void setWallet_id(String wallet_id) {
        this.wallet_id = wallet_id;
    }

    public String getCr_transaction_wallet() {
        return cr_transaction_wallet;
    }

    public void setCr_transaction_wallet(String cr_transaction_wallet) {
        this.cr_transaction_wallet = cr_transaction_wallet;
    }

    public String getSrc_card_masked_pan() {
        return src_card_masked_pan;
    }

    public void setSrc_card_masked_pan(String src_card_masked_pan) {
        this.src_card_masked_pan = src_card_masked_pan;
    }

    public String getService_mean_name() {
        return service_mean_name;
    }

    public void setService_mean_name(String service_mean_name) {
        this.service_mean_name = service_mean_name;
    }

    public String getMasked_pan() {
        return masked_pan;
    }

    public void setMasked_pan(String masked_pan) {
        this.masked_pan = masked_pan;
    }

    public String getMerchant_id() {
        return merchant_id;
    }

    public void setMerchant_id(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public String getTerminal_id() {
        return terminal_id;
    }

    public void setTerminal_id(String terminal_id) {
        this.terminal_id = terminal_id;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * Splits the tab-separated result and joins day and time with a space, hyphen and space, so a
     * result of day part, tab, time part becomes "day part - time part". If the formatted string
     * had no tab, indexing [1] would throw ArrayIndexOutOfBoundsException, so the pattern and the
     * split separator here must stay in step.
     */
    public String getDate1() {
        String[] dateFormat = Utilities.getDate("dd/MM/yyyy\tHH:mm:ss", getDate()).split("\t");
        return dateFormat[0] + " - " + dateFormat[1];
    }

    /**
     * Uses the same pattern and split as getDate1 but keeps only the second element, the part
     * after the tab.
     */
    public String getOnlyTime() {
        String[] date = Utilities.getDate("dd/MM/yyyy\tHH:mm:ss", getDate()).split("\t");
        return date[1];
    }

    /**
     * Keeps only the first element, the part before the tab. Unlike the other two helpers, it
     * would still return a value if no tab were present, because split then yields the whole
     * string at index 0.
     */
    public String getOnlyDate() {
        String[] date = Utilities.getDate("dd/MM/yyyy\tHH:mm:ss", getDate()).split("\t");
        return date[0];
    }

}
