/*
 * Binds a context to BluetoothLeService and reports back once the binding delivers the service
 * instance. bind starts the binding; onServiceConnected takes the service from the local binder,
 * marks it bound and calls the listener; unbind releases the binding. getService returns null
 * until onServiceConnected has run, so callers should wait for the listener callback before using
 * it.
 */
package model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import il.co.dortaro.allbe1.BluetoothLeService;

public class AllBe1ServiceConnection implements ServiceConnection {

    private Context context;
    private boolean mBound = false;
    private boolean mBindRequested = false;
    private BluetoothLeService mService;
    private OnServiceConnectedListener listener;

    /**
     * The context must also implement OnServiceConnectedListener; if it does not, construction
     * fails with a ClassCastException carrying a clearer message.
     */
    public AllBe1ServiceConnection(Context context) {
        this.context = context;

        try {
            listener = (OnServiceConnectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity should implement OnServiceConnectedListener interface");
        }
    }

    public boolean bind() {
        Intent intent = new Intent(context, BluetoothLeService.class);
        // Recorded before binding, so a later unbind knows a bind was requested whether or not the
        // service has connected yet.
        mBindRequested = true;
        return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // The binding stands from bindService on, connected yet or not, until released here.
        if (mBindRequested) context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Cast the IBinder to get the BluetoothLeService instance
        BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
        mService = binder.getService();
        // mBound becomes true only here and goes back to false in onServiceDisconnected.
        mBound = true;
        if (listener != null) {
            listener.onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mBound = false;
    }

    public BluetoothLeService getService() {
        return mService;
    }

    public boolean isBound() {
        return mBound;
    }

    public interface OnServiceConnectedListener {
        void onServiceConnected();
    }
}
