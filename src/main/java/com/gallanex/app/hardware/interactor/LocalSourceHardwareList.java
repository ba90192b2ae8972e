/*
 * Builds the hardware entries from two string-array resources, names and descriptions, and hands
 * them to the listener on the calling thread. Each entry's id is its position in the names array,
 * and the activity's click switch relies on that.
 */
package com.gallanex.app.hardware.interactor;

import android.content.Context;

import com.gallanex.app.camera360.R;
import com.gallanex.app.hardware.model.Hardware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalSourceHardwareList implements HardwareListInteractor {
    List<String> stringItems;
    List<String> stringItemsDesc;

    @Override
    public void fetchHardwareList(OnHardwareListFetchListener onHardwareListFetchListener, Context context) {

        stringItems = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.hardware_list)));
        stringItemsDesc = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.hardware_list_desc)));
        // If either array is empty, the load counts as failed, and the listener gets only the
        // failure callback.
        if (stringItems.size() == 0 || stringItemsDesc.size() == 0) {
            onHardwareListFetchListener.onhardwareListFetchFailed();
        } else {
            onHardwareListFetchListener.onHardwareListFetchSuccess(getHardwareList());
        }
    }

    private List<Hardware> getHardwareList() {
        List<Hardware> hardwareList = new ArrayList<>();
        for (int i = 0; i < stringItems.size(); i++) {
            Hardware h = new Hardware();
            h.setId(i);
            h.setName(stringItems.get(i));
            hardwareList.add(h);
        }

        // Descriptions attach by index, so the descriptions array must not be longer than the
        // names array. Example: names [A, B] with descriptions [x] gives A with x, and B with no
        // description set.
        for (int i = 0; i < stringItemsDesc.size(); i++) {
            Hardware h = hardwareList.get(i);
            h.setDescription(stringItemsDesc.get(i));
        }
        return hardwareList;
    }
}
