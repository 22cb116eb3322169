/*
 * Shows a paged list of the user's transactions, with date-range filtering, search by transaction
 * id and emailing a statement for a date range. On start the activity asks the presenter for a
 * token; the presenter calls back getToken, which stores it and requests the first page, and
 * showFirstData fills the list. Scrolling to the bottom requests the next page, using the date and
 * _id of the last row received as a cursor. Picking a date chains a date dialog, then a time
 * dialog, then filter(). When both dates are filled, filter() requests totals first, and that
 * response then loads the first filtered page. The transactions list, the token, the cursor and
 * several mode flags are shared between the UI listeners and the presenter callbacks.
 */
package com.obritia.view.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.error.ANError;
import com.obritia.R;
import com.obritia.adapter.TransactionAdapter;
import com.obritia.app.App;
import com.obritia.config.Constants;
import com.obritia.customs.DialogConfirm;
import com.obritia.data.items.Transaction;
import com.obritia.presenter.ListTransactionPresenter;
import com.obritia.utils.AppForegroundStateManager;
import com.obritia.utils.Utilities;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as its own listener for the date and time dialogs and as the presenter's View, so every
 * network result comes back through the show* and hide* overrides below.
 */
public class ListTransaction extends Base implements DatePickerDialog.OnDateSetListener,TimePickerDialog.OnTimeSetListener, ListTransactionPresenter.View {
    SwipeRefreshLayout refreshView;
    TransactionAdapter adapter;
    /**
     * The adapter is built on this same list object, and the response handlers append to it and
     * then notify the adapter, so the field must keep pointing at that one list.
     */
    ArrayList<Transaction> transactions = new ArrayList<>();
    ProgressBar mProgressbar,mProgressbar1;
    TextView message_no_data,title,start_dateField,end_dateField;
    RecyclerView rv;
    ListTransactionPresenter mPresenter;
    ProgressDialog progressDialog;
    LinearLayout total_transactions;
    TextView total_amount,number_of_transactions;

    /**
     * Initial values for the pickers, taken from the current clock each time a dialog opens.
     */
    int year,month,day,hour,minute;
    /**
     * The chosen date and time; monthFinal is already converted to 1-based by onDateSet.
     */
    int yearFinal,monthFinal,dayFinal,hourFinal,minuteFinal;
    /**
     * Paging cursor: the "date" and "_id" of the last row appended, sent with every load-more
     * request.
     */
    long lasttransactiondate;
    String lasttransactioncode;
    /**
     * Set only in the getToken callback, so any request made before that passes null.
     */
    String idToken;
    FirebaseAuth mAuth;
    FirebaseUser mUser;
    FirebaseFirestore db;
    /**
     * Records which field opened the picker, so onTimeSet knows which field receives the result.
     */
    boolean pickingStartDate;
    Date start_date,end_date;
    /**
     * Gates scroll-triggered paging. Load-more handlers clear it and turn it back on only when the
     * page returned had an element at index 0, so an empty page stops paging until a first-page
     * handler runs again.
     */
    boolean itShouldLoadMore = true;
    /**
     * Lets the first first-page response skip clearing the adapter; later first-page responses
     * clear it before adding rows.
     */
    boolean firstload = true;
    /**
     * Set once a date-filtered first page arrives and cleared by reset(); it chooses between the
     * date-bounded and the plain load-more request.
     */
    boolean select_date;
    /**
     * Set by filter() and cleared by reset(); onStart and refresh re-run filter() while it is
     * true, so the date filter survives a trip away from the screen.
     */
    boolean is_search_criteria = false;
    ImageView btn_reset;
    SearchView searchView;
    DialogConfirm dialogConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listtransaction);

        rv = findViewById(R.id.rv1);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);

        start_dateField = findViewById(R.id.start_date);
        end_dateField = findViewById(R.id.stop_date);
        total_amount = findViewById(R.id.total_amount);
        number_of_transactions = findViewById(R.id.number_of_transactions);
        total_transactions = findViewById(R.id.total_transactions);
        mProgressbar   = findViewById(R.id.progress_bar);
        mProgressbar1   = findViewById(R.id.progress_bar1);
        message_no_data = findViewById(R.id.message_no_data);
        btn_reset = findViewById(R.id.btn_reset);
        title = findViewById(R.id.title);
        refreshView = findViewById(R.id.refreshView);
        searchView = findViewById(R.id.search_view);

        refreshView.setColorSchemeResources(R.color.colorAccent);
        // The presenter receives this activity as its View and reports every result through the
        // callbacks below.
        mPresenter = new ListTransactionPresenter(this);
        dialogConfirm = new DialogConfirm(this);

        mAuth = FirebaseAuth.getInstance();
        // Captured once here; onStart reads it again before requesting a token, while
        // sendExcelStatement uses whichever value is current.
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        db = FirebaseFirestore.getInstance();

        progressDialog = new ProgressDialog(this);

        message_no_data.setText(getString(R.string.text_no_transaction));

        start_dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be set before the dialog opens, because onTimeSet reads it only
                // after both dialogs close.
                pickingStartDate = true;
                Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(ListTransaction.this, ListTransaction.this, year, month,day);
                datePickerDialog.show();
            }
        });
        // Same as the start field, but the result goes to the end field.
        end_dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickingStartDate = false;
                Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(ListTransaction.this, ListTransaction.this, year, month,day);
                datePickerDialog.show();
            }
        });

        // The adapter shares the transactions list, so appending to it and calling
        // notifyDataSetChanged is enough to show new rows.
        adapter = new TransactionAdapter(transactions,this);
        rv.setAdapter(adapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls (positive dy) can trigger paging.
                if(dy > 0) //check for scroll down
                {
                    // Any positive direction asks whether the list can still scroll down; false
                    // means the last row is fully shown.
                    if (!recyclerView.canScrollVertically(130))
                    {
                        if(itShouldLoadMore) {
                            if (Utilities.isNetworkAvailable(getApplicationContext())) {
                                showLoadMoreProgress();

                                // In date mode the next page is bounded by start_date and the
                                // cursor; otherwise only the cursor is sent.
                                if(select_date)
                                    mPresenter.loadMoreDataBetweenDate(idToken,Constants.pageSize,lasttransactiondate,lasttransactioncode,start_date);
                                else mPresenter.loadMoreData(idToken,Constants.pageSize,lasttransactiondate,lasttransactioncode);
                            } else Toast.makeText(getApplicationContext(), getString(R.string.toast_no_network), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();

            }
        });

        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query replaces the list with the search result; returning false
                // leaves the default handling to SearchView.
                adapter.clearAll();
                mPresenter.showSearchByTransId(idToken,query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) { // s  is current input.
                // Clearing the query text reloads the unfiltered first page with the full-list
                // spinner.
                if(s.length() == 0) {
                    showProgress();
                    mPresenter.firstData(idToken,Constants.pageSize);
                }
                return false;
            }
        });




        // Replaces the default title with a centered custom view that holds the screen's title
        // string.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorActionBar));
        View viewActionBar = getLayoutInflater().inflate(R.layout.menu_txt_center, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView textviewTitle = viewActionBar.findViewById(R.id.actionbar_textview);
        textviewTitle.setText(getString(R.string.button_transaction_list));
        actionBar.setCustomView(viewActionBar, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Shows the back arrow in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.back);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with onActivityNotVisible in onStop to report foreground state.
        AppForegroundStateManager.getInstance().onActivityVisible(this);

        // The list is cleared on every start, so coming back to the screen always reloads from the
        // first page.
        adapter.clearAll();
        if (Utilities.isNetworkAvailable(this)) {
            // An active date filter is applied again; otherwise a token is fetched, and its
            // callback loads the unfiltered first page.
            if(is_search_criteria) {
                filter();
            } else {
                btn_reset.setVisibility(View.GONE);
                showProgress();
                mUser = FirebaseAuth.getInstance().getCurrentUser();
                mPresenter.getToken(mUser, false);
            }
        } else {
            hideProgress();
            // A freshly made ANError carries an error code of 0, so showError takes the
            // check-your-connection branch.
            showError(new ANError());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        AppForegroundStateManager.getInstance().onActivityNotVisible(this);
        super.onStop();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
        TimePickerDialog timePickerDialog;
        yearFinal = year;
        monthFinal = monthOfYear+1;
        dayFinal = dayOfMonth;
        Calendar c = Calendar.getInstance();
        hour= c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        timePickerDialog = new TimePickerDialog(this, this , hour, minute, DateFormat.is24HourFormat(this));
        timePickerDialog.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        hourFinal = hourOfDay;
        minuteFinal = minute;

        String s = ""+monthFinal;
        if(s.length() == 1) s = "0"+s;
        if(pickingStartDate) {
            String date=""+ dayFinal+ "/"+s+"/"+yearFinal+getString(R.string.tab)+hourFinal+":"+minuteFinal+":00";
            start_dateField.setText(date);
        } else {
            String date=""+ dayFinal+ "/"+s+"/"+yearFinal+getString(R.string.tab)+hourFinal+":"+minuteFinal+":00";
            end_dateField.setText(date);
        }

        // The filter runs after every single pick, so choosing only a start date already queries,
        // with the end defaulting to now.
        filter();
    }

    /**
     * Parses both fields with Utilities.StringtoDate. An empty start falls back to midnight on 1
     * Jan 1970 and an empty end to the current time. With both filled, totals are requested and
     * their response loads the first page; with one empty, the first page is loaded directly and
     * no totals are shown.
     */
    public void filter() {
        is_search_criteria = true;
        btn_reset.setVisibility(View.VISIBLE);

        start_date = Utilities.StringtoDate(start_dateField.getText().toString());
        end_date = Utilities.StringtoDate(end_dateField.getText().toString());
        // The fallback string goes through the same parser as the field text, with a tab between
        // date and time.
        if(start_dateField.getText().toString().equals("")) start_date = Utilities.StringtoDate("01/01/1970"+"\t"+"00:00:00");
        if(end_dateField.getText().toString().equals("")) end_date = new Date();

        // Date.before is strict, so equal start and end dates are rejected with the invalid-date
        // toast, and nothing is requested.
        if(start_date.before(end_date)) {
            showProgressDialog(getString(R.string.text_please_wait));
            if(!start_dateField.getText().toString().equals("") && !end_dateField.getText().toString().equals(""))
                mPresenter.getTotalTransactions(idToken,start_date,end_date);
            else mPresenter.loadFirstDataBetweenDate(idToken,Constants.pageSize,start_date,end_date);
        } else Toast.makeText(getApplicationContext(),R.string.text_invalid_date, Toast.LENGTH_LONG).show();

    }

    /**
     * Drops all filter state, empties both fields and hides the totals panel, then reloads the
     * unfiltered first page behind a blocking dialog that showFirstData dismisses.
     */
    public void reset() {
        is_search_criteria = false;
        adapter.clearAll();
        btn_reset.setVisibility(View.GONE);
        select_date = false;
        start_dateField.setText("");
        end_dateField.setText("");
        total_transactions.setVisibility(View.GONE);
        showProgressDialog(getString(R.string.text_please_wait));
        mPresenter.firstData(idToken,Constants.pageSize);
    }

    /**
     * Called by swipe-to-refresh; the handlers' hideProgress or showProgressDialog stop the swipe
     * spinner when results arrive.
     */
    public void refresh() {
        adapter.clearAll();
        hideErrorMessage();
        if(is_search_criteria) filter();
        else mPresenter.firstData(idToken,Constants.pageSize);
    }

    /**
     * Sends a statement only when both fields parse to dates. After confirmation it fetches an ID
     * token (false asks Firebase for the cached token unless it has expired) and passes it, the
     * dates and the recipient array to the presenter. If the token task fails, the progress dialog
     * is simply dismissed.
     */
    public void sendExcelStatement(View view) {
        start_date = Utilities.StringtoDate(start_dateField.getText().toString());
        end_date = Utilities.StringtoDate(end_dateField.getText().toString());
        if(start_date != null && end_date != null) {
            dialogConfirm.showDialog("", false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogConfirm.hideDialog();
                    showProgressDialog(getString(R.string.text_sending));
                    mUser.getIdToken(false)
                            .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(Task<GetTokenResult> task) {
                                    if (task.isSuccessful()) {
                                        JSONArray mTo = new JSONArray();
                                        // The recipient array holds one fixed address.
                                        mTo.put("statements@company.example");
                                        mPresenter.sendStatement(task.getResult().getToken(), start_date, end_date, mTo);
                                    } else {
                                        hideProgressDialog();
                                    }
                                }
                            });
                }
            });

        } else {
            // The message TextView is looked up to center the toast text; the null check skips
            // centering when the toast view has no such child.
            Toast toast =  Toast.makeText(this, "Veuillez insérer une date de début et une date de fin.", Toast.LENGTH_LONG);
            TextView v = toast.getView().findViewById(android.R.id.message);
            if( v != null) v.setGravity(Gravity.CENTER);
            toast.show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the exit animation after the activity finishes.
        Utilities.overridePendingTransitionExit(this);
    }

    /**
     * mProgressbar1 is the full-list spinner; mProgressbar is the load-more spinner at the bottom.
     */
    @Override
    public void showProgress() {
        hideErrorMessage();
        mProgressbar1.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        mProgressbar1.setVisibility(View.GONE);
        refreshView.setRefreshing(false);
    }

    /**
     * The swipe spinner is stopped because the modal dialog now shows the wait.
     */
    @Override
    public void showProgressDialog(String message) {
        hideErrorMessage();
        progressDialog.setMessage(message);
        progressDialog.show();
        refreshView.setRefreshing(false);
    }

    @Override
    public void hideProgressDialog() {
        progressDialog.dismiss();
    }

    @Override
    public void showLoadMoreProgress() {
        hideErrorMessage();
        mProgressbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadMoreProgress() {
        mProgressbar.setVisibility(View.GONE);
    }

    @Override
    public void showErrorMessage() {
        message_no_data.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideErrorMessage() {
        message_no_data.setVisibility(View.GONE);
    }

    /**
     * Presenter callback after a token is obtained: stores it for all later requests and loads the
     * unfiltered first page.
     */
    @Override
    public void getToken(String token) {
        idToken = token;
        mPresenter.firstData(token,Constants.pageSize);
    }

    @Override
    public void showFirstData(JSONObject resp) {
        hideProgress();
        hideProgressDialog();
        Timber.e(resp.toString());
        try {
            if(resp.getString("respCode").equals("000")) {
                if(!firstload) adapter.clearAll();
                firstload = false;
                itShouldLoadMore = true;
                JSONArray message = resp.getJSONArray("message");

                if(message.isNull(0)){
                    showErrorMessage();
                } else {
                    for(int i = 0; i < message.length(); i++) {
                        JSONObject c = message.getJSONObject(i);
                        Gson gson = new Gson();
                        Transaction transaction = gson.fromJson(c.toString(), Transaction.class);
                        if(i == 0) App.lastTransaction = transaction;
                        transactions.add(transaction);
                        // Overwritten on each pass, so after the loop the cursor holds the last
                        // row, which the next page starts after.
                        lasttransactiondate = c.getLong("date");
                        lasttransactioncode = c.getString("_id");
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (JSONException e) {
            adapter.clearAll();
            mProgressbar1.setVisibility(View.GONE);
            e.printStackTrace();
            showErrorMessage();
        }
    }

    @Override
    public void showLoadMoreData(JSONObject resp) {
        hideLoadMoreProgress();
        itShouldLoadMore = false;
        try {
            if(resp.getString("respCode").equals("000")) {
                JSONArray message = resp.getJSONArray("message");
                itShouldLoadMore = !message.isNull(0);
                for(int i = 0; i < message.length(); i++) {
                    JSONObject c = message.getJSONObject(i);
                    Gson gson = new Gson();
                    Transaction transaction = gson.fromJson(c.toString(), Transaction.class);
                    transactions.add(transaction);
                    lasttransactiondate = c.getLong("date");
                    lasttransactioncode = c.getString("_id");
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showLoadFirstDataBetweenDate(JSONObject resp) {
        hideProgressDialog();
        itShouldLoadMore = false;
        select_date = true;
        try {
            if(resp.getString("respCode").equals("000")) {
                if(!firstload) adapter.clearAll();
                firstload = false;
                itShouldLoadMore = true;
                mProgressbar1.setVisibility(View.GONE);
                JSONArray message = resp.getJSONArray("message");

                if(message.isNull(0)){
                    showErrorMessage();
                } else {
                    for(int i = 0; i < message.length(); i++) {
                        JSONObject c = message.getJSONObject(i);
                        Gson gson = new Gson();
                        Transaction transaction = gson.fromJson(c.toString(), Transaction.class);
                        transactions.add(transaction);
                        lasttransactiondate = c.getLong("date");
                        lasttransactioncode = c.getString("_id");
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (JSONException e) {
            adapter.clearAll();
            mProgressbar1.setVisibility(View.GONE);
            showErrorMessage();
            e.printStackTrace();
        }
    }

    @Override
    public void showLoadMoreDataBetweenDate(JSONObject resp) {
        hideLoadMoreProgress();
        itShouldLoadMore = false;
        try {
            if(resp.getString("respCode").equals("000")) {
                JSONArray message = resp.getJSONArray("message");
                itShouldLoadMore = !message.isNull(0);
                for(int i = 0; i < message.length(); i++) {
                    JSONObject c = message.getJSONObject(i);
                    Gson gson = new Gson();
                    Transaction transaction = gson.fromJson(c.toString(), Transaction.class);
                    transactions.add(transaction);
                    lasttransactiondate = c.getLong("date");
                    lasttransactioncode = c.getString("_id");
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            adapter.clearAll();
            mProgressbar1.setVisibility(View.GONE);
            showErrorMessage();
            e.printStackTrace();
        }
    }

    @Override
    public void showSearchByTransId(JSONObject resp) {
        hideProgress();
        itShouldLoadMore = false;
        try {
            if(resp.getString("respCode").equals("000")) {
                if(!firstload) adapter.clearAll();
                JSONArray message = resp.getJSONArray("message");

                if(message.isNull(0)){
                    showErrorMessage();
                } else {
                    for(int i = 0; i < message.length(); i++) {
                        JSONObject c = message.getJSONObject(i);
                        Gson gson = new Gson();
                        Transaction transaction = gson.fromJson(c.toString(), Transaction.class);
                        transactions.add(transaction);
                        lasttransactiondate = c.getLong("date");
                        lasttransactioncode = c.getString("_id");
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (JSONException e) {
            adapter.clearAll();
            showErrorMessage();
            e.printStackTrace();
        }
    }

    @Override
    public void showSendStatementResp(JSONObject resp) {
        hideProgressDialog();
        try {
            if(resp.getString("respCode").equals("000")) {
                Success(getString(R.string.text_email_sent), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        } catch (JSONException e) {
            adapter.clearAll();
            showErrorMessage();
            e.printStackTrace();
        }
    }

    @Override
    public void showTotalTransactionsResp(JSONObject resp) {
        try {
            if(resp.getString("respCode").equals("000")) {
                total_transactions.setVisibility(View.VISIBLE);
                JSONObject message = resp.getJSONObject("message");
                total_amount.setText(Html.fromHtml(String.format("Total en XOF: <font color=#595959>%s</font>",Utilities.FormatAmount(message.getDouble("total_amount"),"XOF"))));
                number_of_transactions.setText(Html.fromHtml(String.format("Nb de Transactions: <font color=#595959>%s</font>",message.getString("number_of_transactions"))));
                mPresenter.loadFirstDataBetweenDate(idToken, Constants.pageSize, start_date, end_date);
                Timber.e("total transactions %s", message.toString());
            } else {
                hideProgressDialog();
                showErrorMessage();
            }
        } catch (JSONException e) {
            hideProgressDialog();
            showErrorMessage();
            e.printStackTrace();
        }
    }

    @Override
    public void showError(ANError e) {
        hideProgressDialog();
        hideLoadMoreProgress();
        hideProgress();
        showErrorMessage();

        if(e.getErrorCode() != 0) {
            showErrorDialog(getString(R.string.text_technical_problem), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Timber.e("onError errorCode : %s", e.getErrorCode());
            Timber.e("onError errorBody : %s", e.getErrorBody());
            Timber.e("onError errorDetail : %s", e.getErrorDetail());
        } else {
            showErrorDialog(getString(R.string.text_check_connection_for_operation), true, "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
}
