/*
 * Screen operations the hardware presenter drives: list and empty-indicator visibility, item
 * clicks, closing, and opening the restart screen.
 */
package com.gallanex.app.hardware;

public interface HardwareView {

    void displayHardwareList(HardwareListAdapter adapter);

    void hideHardwareList();

    void showEmptyListIndicator();

    void hideEmptyListIndicator();

    void onHardwareItemClick(int itemId);

    void destroyActivity();

    void launchRestartAppActivity();
}
