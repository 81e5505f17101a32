/*
 * Serializable holder for connection details: speed and its units, network and connection type,
 * mobile operator, a telephony network type and a stream quality level. Its getters and setters
 * are plain and do no checks, so any value, null included, is stored as given.
 */
package com.zalrotia.sdk.beans;

import com.zalrotia.sdk.enums.ConnectionInfoEnum;

import java.io.Serializable;

/**
 * Класс с типами информацией о соединении - по скорости и прочему
 */
public class ConnectionInfo implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable as long as the class shape stays
     * compatible.
     */
    private static final long serialVersionUID = -8328381082305815404L;

    /**
     * Stream quality levels; new instances start at SD.
     */
    public enum QualityConnectionStreamType {
        HD, SD, ONLY_SNAPSHOTS
    }

    // скорость подключения
    private int mSpeedConnection;
    // юниты скорости
    private String mSpeedUnitsConnection;
    // тип сети
    private String mTypeNetwork;
    // подключение
    private ConnectionInfoEnum mTypeConnection;
    //оператор мобильной сети
    private String mCellularProvider;

    /**
     * Stored as a bare int with no range check; the meaning of its values is set by the caller.
     */
    private int mTelephonyTypeNetwork;
    private QualityConnectionStreamType mQualityType = QualityConnectionStreamType.SD;

    public ConnectionInfo() {
    }

    public int getmTelephonyTypeNetwork() {
        return mTelephonyTypeNetwork;
    }

    public void setmTelephonyTypeNetwork(int mTelephonyTypeNetwork) {
        this.mTelephonyTypeNetwork = mTelephonyTypeNetwork;
    }

    /**
     * Calls the no-argument constructor first, then sets speed, units and connection type. Network
     * type, operator and telephony type keep Java defaults (null or 0), and quality stays SD.
     */
    public ConnectionInfo(int speedConnection,
                          String speedUnitsConnection,
                          ConnectionInfoEnum typeConnection) {
        this();
        this.mSpeedConnection = speedConnection;
        this.mSpeedUnitsConnection = speedUnitsConnection;
        this.mTypeConnection = typeConnection;
    }

    public int getmSpeedConnection() {
        return mSpeedConnection;
    }

    public void setmSpeedConnection(int mSpeedConnection) {
        this.mSpeedConnection = mSpeedConnection;
    }

    public String getmSpeedUnitsConnection() {
        return mSpeedUnitsConnection;
    }

    public void setmSpeedUnitsConnection(String mSpeedUnitsConnection) {
        this.mSpeedUnitsConnection = mSpeedUnitsConnection;
    }

    public ConnectionInfoEnum getmTypeConnection() {
        return mTypeConnection;
    }

    public void setmTypeConnection(ConnectionInfoEnum mTypeConnection) {
        this.mTypeConnection = mTypeConnection;
    }

    public String getmTypeNetwork() {
        return mTypeNetwork;
    }

    public void setmTypeNetwork(String mTypeNetwork) {
        this.mTypeNetwork = mTypeNetwork;
    }

    public String getmCellularProvider() {
        return mCellularProvider;
    }

    public void setmCellularProvider(String mCellularProvider) {
        this.mCellularProvider = mCellularProvider;
    }

    public QualityConnectionStreamType getmQualityType() {
        return mQualityType;
    }

    public void setmQualityType(QualityConnectionStreamType mQualityType) {
        this.mQualityType = mQualityType;
    }

}
