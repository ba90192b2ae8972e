/*
 * Holds one snapshot of the camera's state from inside a status reply. It has plain getters and
 * setters and no logic of its own. Accessor names match the field names exactly, keeping any
 * leading underscore, as in get_captureStatus for _captureStatus.
 */
package com.gallanex.app.ricotheta.thetastate.model;

public class ThetaState {

    private boolean storageChanged;
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The battery level is a float, and nothing here limits its range.
     */
    public float getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public boolean isStorageChanged() {
        return storageChanged;
    }

    public void setStorageChanged(boolean storageChanged) {
        this.storageChanged = storageChanged;
    }

    public String get_captureStatus() {
        return _captureStatus;
    }

    public void set_captureStatus(String _captureStatus) {
        this._captureStatus = _captureStatus;
    }

    public int get_recordedTime() {
        return _recordedTime;
    }

    public void set_recordedTime(int _recordedTime) {
        this._recordedTime = _recordedTime;
    }

    public int get_recordableTime() {
        return _recordableTime;
    }

    public void set_recordableTime(int _recordableTime) {
        this._recordableTime = _recordableTime;
    }

    public String get_latestFileUri() {
        return _latestFileUri;
    }

    public void set_latestFileUri(String _latestFileUri) {
        this._latestFileUri = _latestFileUri;
    }

    public String get_batteryState() {
        return _batteryState;
    }

    public void set_batteryState(String _batteryState) {
        this._batteryState = _batteryState;
    }

    /**
     * These fields are declared after the accessors that use them, which Java allows. Numbers that
     * are never set stay 0 and strings stay null.
     */
    private float batteryLevel;
    private String _captureStatus;
    private int _recordedTime;
    private int _recordableTime;
    private String _latestFileUri;
    private String _batteryState;
}
