/*
 * Room entity for one remembered device, keyed by its MAC address. The name, connected flag,
 * auto-connect flag, last connection time and embedded location are stored as columns.
 * connectionProgress and isClickable are ignored by Room and only hold in-memory state.
 * AllBe1Connection reads and changes the connection flags through the package-level setters.
 */
package model;

import android.arch.persistence.room.Embedded;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity(tableName = "AllBe1Devices")
public class AllBe1Device {

    @PrimaryKey
    @NonNull
    private String deviceMacAddress;
    private String deviceName;
    /**
     * Stored as a column, so a row saved while connected still loads with this flag set.
     */
    private boolean connected;
    @Ignore
    private boolean connectionProgress;
    private boolean shouldAutoConnect;

    @Ignore
    private boolean isClickable;
    /**
     * Zero until it is set; stored as a long.
     */
    private long lastConnection;

    /**
     * The location's fields become columns of this table rather than a separate table.
     */
    @Embedded
    private AllBe1Location lastKnownLocation;

    /**
     * Leaves isClickable false, whereas the full constructor sets it to true. Both constructors
     * create an empty location, so it is not null unless it is set to null later.
     */
    public AllBe1Device() {
        lastKnownLocation = new AllBe1Location();
    }

    public AllBe1Device(@NonNull String deviceMacAddress, String deviceName, boolean connected, boolean connectionProgress, boolean shouldAutoConnect) {
        this.deviceMacAddress = deviceMacAddress;
        this.deviceName = deviceName;
        this.connected = connected;
        this.shouldAutoConnect = shouldAutoConnect;
        this.connectionProgress = connectionProgress;
        this.isClickable = true;
        this.lastKnownLocation = new AllBe1Location();
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * protected also gives package access, which is how AllBe1Connection sets these flags.
     */
    protected void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnectionProgress() {
        return connectionProgress;
    }

    protected void setConnectionProgress(boolean connectionProgress) {
        this.connectionProgress = connectionProgress;
    }

    public boolean isShouldAutoConnect() {
        return shouldAutoConnect;
    }

    public void setShouldAutoConnect(boolean shouldAutoConnect) {
        this.shouldAutoConnect = shouldAutoConnect;
    }

    /**
     * These public pair setters match AllBe1Connection's connected, reconnecting and disconnected
     * states. There is no public setter for the disconnecting pair.
     */
    public void setConnected() {
        this.connected = true;
        this.connectionProgress = false;
    }

    public void setReconnecting() {
        this.connected = false;
        this.connectionProgress = true;
    }

    public void setDisconnected() {
        this.connected = false;
        this.connectionProgress = false;
    }

    public boolean isClickable() {
        return isClickable;
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public long getLastConnection() {
        return lastConnection;
    }

    public void setLastConnection(long lastConnection) {
        this.lastConnection = lastConnection;
    }

    public AllBe1Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(AllBe1Location lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }
}
