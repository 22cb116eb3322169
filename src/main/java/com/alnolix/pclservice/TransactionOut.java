package com.alnolix.pclservice;

/**
 * The terminal's answer: C3 error "0000" when the transaction is approved, another code otherwise.
 */
public class TransactionOut {
    private String mC3Error;

    public String getC3Error() {
        return mC3Error;
    }

    public void setC3Error(String c3Error) {
        mC3Error = c3Error;
    }
}
