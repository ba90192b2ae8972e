/*
 * Loads hardware entries and reports the result through a listener: either a list of items, or a
 * failure that carries no data.
 */
package com.gallanex.app.hardware.interactor;

import android.content.Context;

import com.gallanex.app.hardware.model.Hardware;

import java.util.List;

public interface HardwareListInteractor {

    void fetchHardwareList(OnHardwareListFetchListener onHardwareListFetchListener, Context context);

    interface OnHardwareListFetchListener {
        void onHardwareListFetchSuccess(List<Hardware> items);

        void onhardwareListFetchFailed();
    }
}
