/*
 * Builds JSON request bodies for transaction queries, sends them through the API helper, and
 * passes each response or ANError to a view. A caller first obtains a Firebase ID token via
 * getToken, which hands it to view.getToken, and then passes that token into the query methods.
 * Paging works by feeding a startAfter value and an endDate back into loadMoreData or
 * loadMoreDataBetweenDate. Every network failure ends in view.showError, while each success goes
 * to a view method specific to its request.
 */
package com.obritia.presenter;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.obritia.data.remote.ApiHelper;
import com.obritia.data.remote.FirebaseHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListTransactionPresenter {
    public interface View{
        void hideProgress();
        void showProgress();
        void hideProgressDialog();
        void showProgressDialog(String message);
        void showErrorMessage();
        void hideErrorMessage();
        void showLoadMoreProgress();
        void hideLoadMoreProgress();
        void showFirstData(JSONObject resp);
        void showLoadMoreData(JSONObject resp);
        void showLoadFirstDataBetweenDate(JSONObject resp);
        void showLoadMoreDataBetweenDate(JSONObject resp);
        void showSendStatementResp(JSONObject resp);
        void showTotalTransactionsResp(JSONObject resp);
        void showSearchByTransId(JSONObject resp);
        void showError(ANError error);
        void getToken(String token);
    }

    /**
     * Receives every callback; it is set once in the constructor and never replaced.
     */
    private View view;
    public ListTransactionPresenter(View view){this.view = view;}

    public void getToken(FirebaseUser user,Boolean forceRefresh){
        FirebaseHelper.getToken(user,forceRefresh,new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    view.getToken(task.getResult().getToken());
                }else {
                    // A token failure is wrapped as an ANError with code 0 so the view handles it
                    // through the same showError path as network errors; hideProgress runs only on
                    // this failure branch.
                    ANError anError = new ANError();
                    anError.setErrorCode(0);
                    view.hideProgress();
                    view.showError(anError);
                }
            }
        });
    }
    public void firstData(String IdToken,String pageSize){

        JSONObject json = new JSONObject();
        // With a non-null key and a String value, JSONObject.put does not throw, so this catch
        // only prints and the request is sent regardless.
        try {
            json.put("pageSize",pageSize);
        }catch (Exception e){
            e.printStackTrace();
        }

        ApiHelper.getTransactionList(IdToken, json, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                view.showFirstData(resp);
            }

            @Override
            public void onError(ANError anError) {
                view.showError(anError);
            }
        });
    }

    /**
     * endDate is sent as the decimal string of the long, e.g. 1500 becomes "1500"; startAfter is
     * passed through unchanged.
     */
    public void loadMoreData(String IdToken,String pageSize,long endDate,String startAfter){

        JSONObject json = new JSONObject();

        try {
            json.put("pageSize",pageSize);
            json.put("startAfter",startAfter);
            json.put("endDate",endDate + "");
        }catch (Exception e){
            e.printStackTrace();
        }

        ApiHelper.getTransactionList(IdToken, json, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                view.showLoadMoreData(resp);
            }

            @Override
            public void onError(ANError anError) {
                view.showError(anError);
            }
        });
    }

    /**
     * Both bounds become epoch milliseconds via getTime(). A null date throws inside the try, and
     * the catch only prints it, so the request still goes out with just the fields put before it.
     */
    public void loadFirstDataBetweenDate(String IdToken,String pageSize,Date startDate,Date endDate){

        JSONObject json = new JSONObject();

        try {
            json.put("pageSize",pageSize);
            json.put("startDate",startDate.getTime() + "");
            json.put("endDate",endDate.getTime() + "");
        }catch (Exception e){
            e.printStackTrace();
        }

        ApiHelper.getTransactionList(IdToken, json, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                view.showLoadFirstDataBetweenDate(resp);
            }

            @Override
            public void onError(ANError anError) {
                view.showError(anError);
            }
        });

    }

    /**
     * Differs from loadMoreData only by adding startDate, which arrives as a Date while endDate is
     * already a long; both end up as millisecond strings.
     */
    public void loadMoreDataBetweenDate(String IdToken,String pageSize,long endDate,String startAfter,Date startDate){

        JSONObject json = new JSONObject();

        try {
            json.put("pageSize",pageSize);
            json.put("startAfter",startAfter);
            json.put("startDate",startDate.getTime() + "");
            json.put("endDate",endDate + "");
        }catch (Exception e){
            e.printStackTrace();
        }

        ApiHelper.getTransactionList(IdToken, json, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                    view.showLoadMoreDataBetweenDate(resp);
            }

            @Override
            public void onError(ANError anError) {
                view.showError(anError);
            }
        });
    }

    /**
     * Nests the range under "query" beside the contacts array, giving
     * {"contacts":[...],"query":{"startDate":"…","endDate":"…"}}, unlike the flat bodies of the
     * list requests.
     */
    public void sendStatement(String IdToken,Date startDate,Date endDate,JSONArray contacts){

        JSONObject json = new JSONObject();

        try {

            JSONObject query = new JSONObject();

            query.put("startDate",startDate.getTime() + "");
            query.put("endDate",endDate.getTime() + "");

            json.put("contacts",contacts);
            json.put("query",query);


        }catch (Exception e){
            e.printStackTrace();
        }

        ApiHelper.sendStatement(IdToken, json, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                view.showSendStatementResp(resp);
            }

            @Override
            public void onError(ANError anError) {
                view.showError(anError);
            }
        });

    }

    /**
     * Sends only the date range, with no pageSize, to the separate totals endpoint.
     */
    public void getTotalTransactions(String IdToken,Date startDate,Date endDate){

        JSONObject json = new JSONObject();

        try {
            json.put("startDate",startDate.getTime() + "");
            json.put("endDate",endDate.getTime() + "");
        }catch (Exception e){
            e.printStackTrace();
        }

        ApiHelper.getTotalTransactions(IdToken, json, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                view.showTotalTransactionsResp(resp);
            }

            @Override
            public void onError(ANError anError) {
                view.showError(anError);
            }
        });

    }

    /**
     * Reuses the transaction-list endpoint with an "rrn" field in place of paging fields; it is
     * the only method here that calls view.showProgress itself before sending.
     */
    public void showSearchByTransId(String Idtoken,String rrn){
        JSONObject json = new JSONObject();
        try {
            json.put("rrn",rrn);
        }catch (Exception e){
            e.printStackTrace();
        }
        view.showProgress();
        ApiHelper.getTransactionList(Idtoken, json, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject resp) {
                    view.showSearchByTransId(resp);
            }

            @Override
            public void onError(ANError anError) {
                view.showError(anError);
            }
        });
    }

}
