/*
 * Holds one e-terminal record as seven mutable fields: merchant and terminal identifiers, account
 * holder, a numeric contract code, status, currency and a local config version. Callers build it
 * with one of three constructors and then read or change each field through its getter and setter.
 * Nothing is validated or derived, and toString renders every field.
 */
package com.obritia.data.items;

public class Eterminal {

    private String merchant_id;

    private String eterminal_id;

    private String account_holder_id;

    /**
     * Primitive long, so unlike the String fields it can never be null; it reads 0 when a
     * constructor does not set it.
     */
    private long contract_code;

    private String status;

    private String currency_id;

    private String terminalLocalConfigVersion;

    public Eterminal(String merchant_id, String eterminal_id, String account_holder_id, long contract_code, String status, String currency_id, String terminalLocalConfigVersion) {
        this.merchant_id = merchant_id;
        this.eterminal_id = eterminal_id;
        this.account_holder_id = account_holder_id;
        this.contract_code = contract_code;
        this.status = status;
        this.currency_id = currency_id;
        this.terminalLocalConfigVersion = terminalLocalConfigVersion;
    }

    /**
     * Sets only the two identifiers; the other String fields stay null and contract_code stays 0,
     * so callers reading them must expect those defaults.
     */
    public Eterminal(String merchant_id, String eterminal_id) {
        this.merchant_id = merchant_id;
        this.eterminal_id = eterminal_id;
    }

    /**
     * Leaves every String field null and contract_code at 0 until setters fill them.
     */
    public Eterminal() {
    }

    public String getMerchant_id() {
        return merchant_id;
    }

    public void setMerchant_id(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public String getEterminal_id() {
        return eterminal_id;
    }

    public void setEterminal_id(String eterminal_id) {
        this.eterminal_id = eterminal_id;
    }

    public String getAccount_holder_id() {
        return account_holder_id;
    }

    public void setAccount_holder_id(String account_holder_id) {
        this.account_holder_id = account_holder_id;
    }

    public long getContract_code() {
        return contract_code;
    }

    public void setContract_code(long contract_code) {
        this.contract_code = contract_code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrency_id() {
        return currency_id;
    }

    public void setCurrency_id(String currency_id) {
        this.currency_id = currency_id;
    }

    public String getTerminalLocalConfigVersion() {
        return terminalLocalConfigVersion;
    }

    public void setTerminalLocalConfigVersion(String terminalLocalConfigVersion) {
        this.terminalLocalConfigVersion = terminalLocalConfigVersion;
    }

    @Override
    public String toString() {
        // Each String value is wrapped in single quotes, while contract_code is printed bare. A
        // null String prints as the text null inside the quotes, for example status='null'.
        return "Eterminal{" +
                "merchant_id='" + merchant_id + '\'' +
                ", eterminal_id='" + eterminal_id + '\'' +
                ", account_holder_id='" + account_holder_id + '\'' +
                ", contract_code=" + contract_code +
                ", status='" + status + '\'' +
                ", currency_id='" + currency_id + '\'' +
                ", terminalLocalConfigVersion='" + terminalLocalConfigVersion + '\'' +
                '}';
    }
}
