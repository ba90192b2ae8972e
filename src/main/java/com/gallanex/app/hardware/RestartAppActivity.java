package com.gallanex.app.hardware;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.gallanex.app.camera360.MainActivity;
import com.gallanex.app.camera360.R;

/**
 * Tells the user the app must restart for the new lens, and restarts it at MainActivity.
 */
public class RestartAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_restart_app);
    }

    /**
     * Set as android:onClick in activity_restart_app; clears the task so the app starts over.
     */
    public void restartApp(View view) {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TASK works only together with NEW_TASK; together they remove every activity of the
        // task, this one included, before MainActivity starts.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
