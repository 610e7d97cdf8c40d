/*
 * Callback contract that passes the raw bytes received for one device and one function.
 */
package il.co.dortaro.allbe1;

import android.content.Context;

public interface FunctionListeners {
    void dataChanged (Context context, String deviceMac, String functionName ,byte[] dataReceived);
}
