/*
 * Wraps each merchant API call as an asynchronous POST built with the AndroidNetworking library.
 * Every method targets one ApiEndPoint URL, sends the caller's token as a Bearer Authorization
 * header plus a fixed origin header, and marks the request high priority. The parsed JSON object
 * response, or the error, goes to the caller's listener. Methods return immediately, and results
 * arrive only through the listener.
 */
package com.obritia.data.remote;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

public class ApiHelper {

    /**
     * Posts the caller-built params as the JSON body; nothing here checks which keys params
     * contains.
     */
    public static void getTransactionList(String token, JSONObject params, JSONObjectRequestListener listener) {
        AndroidNetworking.post(ApiEndPoint.POST_TRANSACTION)
                .addHeaders("Authorization", "Bearer " + token)
                .addHeaders("origin", "mobile-client.example")
                .addJSONObjectBody(params)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }

    public static void getTotalTransactions(String token, JSONObject params, JSONObjectRequestListener listener) {
        AndroidNetworking.post(ApiEndPoint.POST_TOTAL_TRANSACTIONS)
                .addHeaders("Authorization", "Bearer " + token)
                .addHeaders("origin", "mobile-client.example")
                .addJSONObjectBody(params)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }

    public static void sendStatement(String token, JSONObject params, JSONObjectRequestListener listener) {
        AndroidNetworking.post(ApiEndPoint.POST_SEND_STATEMENT)
                .addHeaders("Authorization", "Bearer " + token)
                .addHeaders("origin", "mobile-client.example")
                .addJSONObjectBody(params)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }

    /**
     * Unlike the other body-sending methods, sets the content type to JSON with UTF-8 explicitly.
     */
    public static void authenticate(String token, JSONObject params, JSONObjectRequestListener listener) {
        AndroidNetworking.post(ApiEndPoint.POST_AUTHENTICATE)
                .addHeaders("Authorization", "Bearer " + token)
                .addHeaders("origin", "mobile-client.example")
                .setContentType("application/json; charset=utf-8")
                .addJSONObjectBody(params)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }

    /**
     * Same request shape as getTransactionList, differing only in the endpoint.
     */
    public static void Edit_Receipt(String token, JSONObject params, JSONObjectRequestListener listener) {
        AndroidNetworking.post(ApiEndPoint.POST_EDIT_RECEIPT)
                .addHeaders("Authorization", "Bearer " + token)
                .addHeaders("origin", "mobile-client.example")
                .addJSONObjectBody(params)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }

    /**
     * Takes no params and sends no body, so the token header is the only caller-supplied input to
     * this request.
     */
    public static void getEterminal(String token,JSONObjectRequestListener listener) {
        AndroidNetworking.post(ApiEndPoint.POST_GET_ETERMINAL)
                .addHeaders("Authorization", "Bearer " + token)
                .addHeaders("origin", "mobile-client.example")
                .setContentType("application/json; charset=utf-8")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(listener);
    }
}
