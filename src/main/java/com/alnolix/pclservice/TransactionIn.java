package com.alnolix.pclservice;

/**
 * What the screens ask the terminal for: operation ("C" purchase, "J" void), amount (12 digits,
 * minor units), numeric currency code and terminal number.
 */
public class TransactionIn {
    private String mAmount;
    private String mCurrencyCode;
    private String mOperation;
    private String mTermNum;

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }

    public String getTermNum() {
        return mTermNum;
    }

    public void setTermNum(String termNum) {
        mTermNum = termNum;
    }
}
