/*
 * Shows the hardware list screen and passes its events to a presenter that holds the logic.
 * onCreate sets up the views, then creates the presenter and calls its onCreate. That call loads
 * the list and calls back into displayHardwareList or the empty-indicator methods.
 * onHardwareItemClick maps id 0 or 1 to a camera type choice on the presenter, which ends in
 * destroyActivity or launchRestartAppActivity. The back text only closes the screen.
 */
package com.gallanex.app.hardware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.gallanex.app.camera360.R;
import com.gallanex.app.hardware.presenter.HardwareListPresenter;
import com.gallanex.app.hardware.presenter.HardwareListPresenterImpl;

public class HardwareListActivity extends Activity implements HardwareView, View.OnClickListener {

    /**
     * These fields are null until initViews runs in onCreate.
     */
    public ListView hardwareList;
    public TextView emptyListIndicator;
    public TextView backView;
    private HardwareListPresenter hardwareListPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hardware);

        initViews();

        // Created after initViews, because its onCreate loads the list right away and calls back
        // into methods that use these views.
        hardwareListPresenter = new HardwareListPresenterImpl(this, this);
        hardwareListPresenter.onCreate();
    }

    @Override
    public void displayHardwareList(HardwareListAdapter adapter) {
        hardwareList.setAdapter(adapter);
        hardwareList.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideHardwareList() {
        hardwareList.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyListIndicator() {
        emptyListIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyListIndicator() {
        emptyListIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onHardwareItemClick(int itemId) {
        // Item ids follow the order of the hardware list resource
        switch (itemId) {
            // Ids other than 0 and 1 are ignored.
            case 0:
                hardwareListPresenter.loadVieweet360();
                break;
            case 1:
                hardwareListPresenter.loadTheta360();
                break;
        }
    }

    @Override
    public void destroyActivity() {
        this.finish();
    }

    @Override
    public void launchRestartAppActivity() {
        // This activity is not finished here, so it stays on the back stack under the restart
        // screen.
        Intent i = new Intent(this, RestartAppActivity.class);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        // Only the back text registers this listener, in initViews.
        switch (v.getId()) {
            case R.id.textHardwareBack:
                this.destroyActivity();
                break;
        }
    }

    private void initViews() {
        hardwareList = (ListView) findViewById(R.id.hardwareListView);
        emptyListIndicator = (TextView) findViewById(R.id.emptyListIndicator);
        backView = (TextView) findViewById(R.id.textHardwareBack);
        backView.setOnClickListener(this);
    }

}
