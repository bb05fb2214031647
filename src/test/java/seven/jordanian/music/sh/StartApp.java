/*
 * Builds a Host, launches the app through it, takes the list adapter of what launchApp returns,
 * and prints the app name with the adapter's count, then each item's string form in adapter order.
 */
package seven.jordanian.music.sh;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would, and prints the tracks that it lists. Not a
 * test: run it with mvn -B test -Dtest=StartApp (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        ListAdapter tracks = host.launchApp().getListAdapter();
        System.out.println(host.app.getString(R.string.app_name) + ": " + tracks.getCount() + " tracks");
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println("  " + tracks.getItem(i));
        }
    }
}
