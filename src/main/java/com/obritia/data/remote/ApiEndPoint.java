/*
 * Builds each endpoint URL by appending a path to a base taken from the merchant.api.url system
 * property or from a built-in default.
 */
package com.obritia.data.remote;

public class ApiEndPoint {

    public static String BASE_URL = System.getProperty("merchant.api.url", "https://merchant-api.example/v1/");

    /**
     * Concatenated once at class load, so reassigning BASE_URL later leaves these strings
     * unchanged.
     */
    public static String POST_TRANSACTION = BASE_URL + "merchant/get-transaction-list";

    public static String POST_AUTHENTICATE = BASE_URL + "merchant/authenticate";

    public static String POST_EDIT_RECEIPT = BASE_URL + "merchant/edit-receipt";

    public static String POST_GET_ETERMINAL = BASE_URL + "merchant/get-eterminal";

    public static String POST_TOTAL_TRANSACTIONS = BASE_URL + "merchant/get-total-transactions";

    public static String POST_SEND_STATEMENT = BASE_URL + "merchant/send-statement";

}
