/*
 * Steps the hardware screen asks for: the first load, reloading the list, and choosing one of the
 * two camera types.
 */
package com.gallanex.app.hardware.presenter;

public interface HardwareListPresenter {

    void onCreate();

    void loadHardwareList();

    void loadVieweet360();

    void loadTheta360();
}
