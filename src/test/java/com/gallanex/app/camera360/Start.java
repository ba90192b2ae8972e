package com.gallanex.app.camera360;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallanex.stubs.ThetaCameraStub;
import com.gallanex.stubs.WebServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric: the stand-ins on 127.0.0.1, the settings pointed at them, then
 * MainActivity from its launcher intent, and prints what the screen shows.
 * Run it with `mvn -B -q test -Dtest=Start` (-Dseed=FILE seeds the web service); it is left out of
 * the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets each stub take a free port, read back with getPort.
        ThetaCameraStub camera = ThetaCameraStub.start(0);
        WebServiceStub service = WebServiceStub.start(0, System.getProperty("seed"));
        // Set before MainActivity is built so the app reads the stubs' addresses, not the real
        // ones.
        System.setProperty("theta.ip", "127.0.0.1:" + camera.getPort());
        System.setProperty("server.url", "http://127.0.0.1:" + service.getPort());
        System.setProperty("ping.host", "127.0.0.1");
        System.out.println("Theta camera stand-in on 127.0.0.1:" + camera.getPort()
                + ", web service stand-in on 127.0.0.1:" + service.getPort());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Screen " + main.getClass().getSimpleName() + ":");
        print(main.getWindow().getDecorView(), "  ");

        camera.stop();
        service.stop();
    }

    /**
     * Prints visible views only; a hidden view's whole subtree is skipped.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Ids with 0x7f in the top byte belong to the app's own resources; framework and generated
        // ids are not named.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f || text.length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
