/*
 * Connects the hardware screen to two data sources: the list built from resources, and the stored
 * lens flags. loadHardwareList passes itself as the listener, and the result comes back through
 * onHardwareListFetchSuccess or onhardwareListFetchFailed, which update the view. Choosing a
 * camera type has two outcomes. If that type's flag is already set, the screen just closes.
 * Otherwise the code sets that flag, clears the other one and opens the restart screen.
 */
package com.gallanex.app.hardware.presenter;

import android.content.Context;

import com.gallanex.app.hardware.HardwareListAdapter;
import com.gallanex.app.hardware.HardwareView;
import com.gallanex.app.hardware.interactor.CameraTypeChecker;
import com.gallanex.app.hardware.interactor.CameraTypeInteractor;
import com.gallanex.app.hardware.interactor.HardwareListInteractor;
import com.gallanex.app.hardware.interactor.LocalSourceHardwareList;
import com.gallanex.app.hardware.model.Hardware;

import java.util.List;

public class HardwareListPresenterImpl implements HardwareListPresenter,HardwareListInteractor.OnHardwareListFetchListener {
    private Context context;
    private HardwareView hardwareView;
    private HardwareListInteractor hardwareListInteractor;
    private CameraTypeInteractor cameraTypeInteractor;
    private HardwareListAdapter adapter;


    /**
     * Both data sources are fixed classes created here, and the one context is reused for every
     * resource load and preference access.
     */
    public HardwareListPresenterImpl(Context context, HardwareView hardwareView) {
        this.context = context;
        this.hardwareView = hardwareView;
        this.hardwareListInteractor = new LocalSourceHardwareList();
        this.cameraTypeInteractor = new CameraTypeChecker();
    }


    @Override
    public void onCreate() {
        loadHardwareList();
    }

    @Override
    public void loadHardwareList() {
        // Each method first checks the view for null, and does nothing without one.
        if (hardwareView != null) {
            hardwareListInteractor.fetchHardwareList(this, context);
        }
    }

    @Override
    public void loadVieweet360() {
        if (hardwareView != null) {
            // Example: if Vieweet is already stored as true, the screen closes and no flag is
            // written.
            if (cameraTypeInteractor.isVieweetLensUsed(context)) {
                hardwareView.destroyActivity();
            } else {
                // Both flags are written, so after this path Vieweet is true and Theta is false,
                // whatever they were before.
                cameraTypeInteractor.updateVieweetSharedPrefValue(context, true);
                cameraTypeInteractor.updateThetaSharedPrefValue(context, false);
                hardwareView.launchRestartAppActivity();
            }
        }
    }

    @Override
    public void loadTheta360() {
        if (hardwareView != null) {
            if (cameraTypeInteractor.isThetaLensUsed(context)) {
                hardwareView.destroyActivity();
            } else {
                cameraTypeInteractor.updateThetaSharedPrefValue(context, true);
                cameraTypeInteractor.updateVieweetSharedPrefValue(context, false);
                hardwareView.launchRestartAppActivity();
            }
        }
    }

    @Override
    public void onHardwareListFetchSuccess(List<Hardware> items) {
        if (hardwareView != null) {
            // Each successful load builds a new adapter that replaces any previous one.
            adapter = new HardwareListAdapter(context, items, hardwareView);
            hardwareView.displayHardwareList(adapter);
            hardwareView.hideEmptyListIndicator();
        }
    }

    @Override
    public void onhardwareListFetchFailed() {
        if (hardwareView != null) {
            hardwareView.hideHardwareList();
            hardwareView.showEmptyListIndicator();
        }
    }
}
