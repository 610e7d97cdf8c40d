package il.co.dortaro.allbe1;

/**
 * Implemented by a function's fragment to show the live value its function extracts from the
 * device's data.
 */
public interface BroadcastListenerFragment {
    void onReceive(int data);
}
