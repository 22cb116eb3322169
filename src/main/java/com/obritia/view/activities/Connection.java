package com.obritia.view.activities;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obritia.R;
import com.alnolix.pclservice.BluetoothService;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;
import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.PclUtilities.UsbCompanion;

import java.util.ArrayList;

/**
 * Base of the screens that use the terminal: binds PclService while the screen exists, starts and
 * stops the bridge (BluetoothService) and hands the bridge's state to onStateChanged.
 * Also a screen of its own: lists the companions (paired Bluetooth devices and plugged USB ones),
 * activates the one picked, shows the state and, once connected, returns to the screen that opened
 * it ("previous_activity"); from "main" it goes on to mPOS.
 */
public class Connection extends Base {

    PclService mPclService;
    private boolean mBound;

    private PclUtilities mPclUtil;
    private TextView tvState;
    private TextView tvNoCompanion;
    private ListView lvCompanions;
    /** Bluetooth address or USB companion name of each listed companion. */
    private final ArrayList<String> mCompanions = new ArrayList<>();
    /** Set once a companion is picked: the connection then leads back to the previous screen. */
    private boolean mWaitingConnection;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPclService = ((PclService.LocalBinder) service).getService();
            onPclServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mPclService = null;
        }
    };

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStateChanged(intent.getStringExtra(BluetoothService.EXTRA_STATE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPclUtil = new PclUtilities(this);
        initService();
        LocalBroadcastManager.getInstance(this).registerReceiver(mStateReceiver, new IntentFilter(BluetoothService.ACTION_STATE));

        // The screens extending this one set their own content.
        if (getClass() != Connection.class) {
            return;
        }

        setContentView(R.layout.activity_connection);

        tvState = findViewById(R.id.tvState);
        tvNoCompanion = findViewById(R.id.tvNoCompanion);
        lvCompanions = findViewById(R.id.lvCompanions);

        lvCompanions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String companion = mCompanions.get(position);
                if (companion.equals(mPclUtil.getActivatedCompanion()) && isCompanionConnected()) {
                    goBack();
                    return;
                }
                mPclUtil.activateCompanion(companion);
                mWaitingConnection = true;
                tvState.setText(getString(R.string.text_connecting));
                // The bridge restarts on the newly activated companion.
                stopPclService();
                startPclService();
            }
        });

        ActionBar mActionBar = getSupportActionBar();

        mActionBar.setBackgroundDrawable(this.getResources().getDrawable(R.color.colorActionBar));

        LayoutInflater mInflater = getLayoutInflater();

        View mCustomView = mInflater.inflate(R.layout.menu_txt_center, null);

        ActionBar.LayoutParams mLayoutParams = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        TextView mTitleTextView = mCustomView.findViewById(R.id.actionbar_textview);

        mTitleTextView.setText(getString(R.string.title_connection));

        mActionBar.setCustomView(mCustomView, mLayoutParams);

        mActionBar.setDisplayShowCustomEnabled(true);

        mActionBar.setDisplayShowTitleEnabled(false);

        mActionBar.setDisplayHomeAsUpEnabled(true);

        mActionBar.setHomeButtonEnabled(true);

        mActionBar.setHomeAsUpIndicator(R.drawable.back);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A USB companion may have been plugged in the meantime.
        if (lvCompanions != null) {
            listCompanions();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateReceiver);
        releaseService();
        super.onDestroy();
    }

    private void listCompanions() {
        mCompanions.clear();
        ArrayList<String> labels = new ArrayList<>();
        for (BluetoothDevice device : mPclUtil.getPairedCompanions()) {
            mCompanions.add(device.getAddress());
            labels.add(device.getName() + "\n" + device.getAddress());
        }
        for (UsbCompanion usbCompanion : mPclUtil.getUsbCompanions()) {
            mCompanions.add(usbCompanion.getName());
            labels.add(usbCompanion.getName() + "\n" + getString(R.string.label_usb));
        }
        lvCompanions.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
        int activated = mCompanions.indexOf(mPclUtil.getActivatedCompanion());
        if (activated >= 0) {
            lvCompanions.setItemChecked(activated, true);
        }
        tvNoCompanion.setVisibility(mCompanions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void goBack() {
        if ("main".equals(getIntent().getStringExtra("previous_activity"))) {
            startActivity(new Intent(this, mPOS.class));
        }
        finish();
    }

    /** Binds PclService; mPclService is set and onPclServiceConnected called once bound. */
    public void initService() {
        if (!mBound) {
            mBound = bindService(new Intent(this, PclService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void releaseService() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
            mPclService = null;
        }
    }

    /** Starts the bridge to the activated companion. */
    public void startPclService() {
        startService(new Intent(this, BluetoothService.class));
    }

    public void stopPclService() {
        stopService(new Intent(this, BluetoothService.class));
    }

    public boolean isCompanionConnected() {
        return mPclService != null && mPclService.isCompanionConnected();
    }

    void onPclServiceConnected() {
        if (isCompanionConnected()) {
            mPosConnected();
        } else {
            mPosDisConnected();
        }
    }

    /** "CONNECTED" when the bridge to the companion comes up, another state when it goes down. */
    public void onStateChanged(String state) {
        if (state.equals("CONNECTED")) {
            mPosConnected();
        } else {
            mPosDisConnected();
        }
    }

    public void mPosConnected() {
        // Only this screen shows the state here; the others override these two.
        if (tvState == null) {
            return;
        }
        tvState.setText(getString(R.string.label_connected));
        if (mWaitingConnection) {
            mWaitingConnection = false;
            goBack();
        }
    }

    public void mPosDisConnected() {
        if (tvState == null) {
            return;
        }
        if (!mWaitingConnection) {
            tvState.setText(getString(R.string.str_not_connected));
        }
    }

    /** Runs the transaction on the terminal through PclService; blocks until it answers. */
    public boolean doTransactionEx(TransactionIn transIn, TransactionOut transOut, int appNumber,
                                   byte[] inBuffer, long inBufferSize, byte[] outBuffer, long[] outBufferSize) {
        return mPclService.doTransactionEx(transIn, transOut, appNumber, inBuffer, inBufferSize, outBuffer, outBufferSize);
    }
}
