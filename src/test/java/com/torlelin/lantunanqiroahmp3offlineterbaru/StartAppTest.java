/*
 * Opens every launcher activity of the app in one Host and checks each screen's rows against its
 * own resource arrays. A track whose type is remote_list must not appear by its own title.
 * Instead, the served entry "Silence One" must appear exactly when the screen has such a type. The
 * printed lines are only a readable listing; the asserts decide the result.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (README): launches each launcher screen under Robolectric and
 * prints its title and the rows it shows. Each screen shows the tracks of its arrays, a remote
 * list replaced by the entries the stub server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Limiting the intent to the app's package keeps launcher activities of other packages out
        // of the loop.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            Activity screen = host.open(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class));
            PlaylistAdapter adapter = (PlaylistAdapter) Host.rows(screen).getAdapter();
            System.out.println("== " + screen.getTitle());
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                AudioItem item = adapter.getItem(i);
                shown.add(item.title);
                System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
            }
            String name = screen.getClass().getSimpleName();
            // The arrays are named after the class, for example Audio209243_track_titles and
            // Audio209243_track_types, read index by index in parallel.
            String[] titles = array(screen, name + "_track_titles");
            String[] types = array(screen, name + "_track_types");
            for (int i = 0; i < titles.length; i++) {
                // For index i, the title is expected on screen exactly when types[i] is not
                // remote_list, because a remote list row is replaced by what the server lists.
                assertEquals(name, !"remote_list".equals(types[i]), shown.contains(titles[i]));
            }
            // The screen's name is the assert message, so a failure says which launcher screen
            // broke the rule.
            assertEquals(name, Arrays.asList(types).contains("remote_list"),
                    shown.contains("Silence One"));
        }
    }

    private static String[] array(Activity screen, String name) {
        // getIdentifier gives 0 for an unknown name, and getStringArray(0) throws
        // Resources.NotFoundException, so a screen without these arrays fails the test.
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name, "array", screen.getPackageName()));
    }
}
