package il.co.dortaro.allbe1;

/**
 * Implemented by a view that shows a device's connection state.
 */
public interface OnConnectionStateChanged {
    void connectionStateChanged(boolean isConnected);

    void startConnectionProgress();
}
