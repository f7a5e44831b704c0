package com.obrovio.data.services.sgf;

/**
 * The vehicle and vehicle state chosen on this device (kept in the local database). -1 means none
 * chosen: no vehicle, and the automatic state.
 */
public class TrackingInfo {

    /**
     * Both ids start at -1, the none-chosen value; the registration and state name stay null until
     * set.
     */
    long mVehicleUID = -1;
    String mVehicleRegistration;
    int mVehicleStateId = -1;
    String mVehicleStateName;

    public TrackingInfo() {
    }

    public long getVehicleUID() {
        return mVehicleUID;
    }

    public void setVehicleUID(long vehicleUID) {
        this.mVehicleUID = vehicleUID;
    }

    public void setVehicleRegistration(String vehicleRegistration) {
        this.mVehicleRegistration = vehicleRegistration;
    }

    public int getVehicleStateId() {
        return mVehicleStateId;
    }

    public void setVehicleStateId(int vehicleStateId) {
        this.mVehicleStateId = vehicleStateId;
    }

    public void setVehicleStateName(String vehicleStateName) {
        this.mVehicleStateName = vehicleStateName;
    }
}
