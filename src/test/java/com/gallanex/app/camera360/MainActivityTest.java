/*
 * Checks the launcher path. The package's launch intent targets MainActivity, and setting that
 * activity up creates a Vieweet folder in external storage. Tapping the manage-tour row then
 * starts AlbumsActivity, whose list has an adapter once that activity is set up. Robolectric
 * records started activities instead of running them, so the test builds the albums screen itself
 * from the recorded intent.
 */
package com.gallanex.app.camera360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWhichOpensTheAlbumsList() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.gallanex.app.camera360");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Vieweet").isDirectory());

        main.findViewById(R.id.row_manage_tour).performClick();
        // The intent the click queued; without a start this would be null and the next line would
        // throw.
        Intent albums = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumsActivity.class.getName(), albums.getComponent().getClassName());
        AlbumsActivity list = Robolectric.buildActivity(AlbumsActivity.class, albums).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.list);
        assertNotNull(listView.getAdapter());
    }
}
