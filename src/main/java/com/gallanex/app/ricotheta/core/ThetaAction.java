/*
 * Names each camera operation, so view callbacks can tell which request a result belongs to.
 */
package com.gallanex.app.ricotheta.core;

public enum ThetaAction {
    START_SESSION, END_SESSION, GET_STATE, GET_PROPERTY, SET_PROPERTY, CHECK_FOR_UPDATE, TAKE_PICTURE, START_CAPTURE, STOP_CAPTURE, LIVE_PREVIEW, GET_FILE
}
