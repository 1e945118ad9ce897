package app;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.activities.MainActivity;

import com.rssnews.Russia.R;

import java.util.ArrayList;
import java.util.List;

import newsapi.NewsApiServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * The start: MainActivity under Robolectric, with the news API stand-in and its shipped data. Prints what the main
 * screen shows once the update and the logos download end. Run: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Runs this class through JUnit, so the Robolectric runner sets up the Android environment
        // that main alone would not have.
        final Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // Exit code 0 only if every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static boolean isRefreshEnabled(MainActivity activity) {
        // A fresh menu each call, so the result reflects the activity's state at the time of the
        // call.
        final Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action__refresh_database).isEnabled();
    }

    /** @return whether the tile's logo view shows a picture: a bitmap, not the empty drawable of setImageBitmap(null). */
    private static boolean showsLogo(View tile) {
        final Drawable logo = ((ImageView) tile.findViewById(R.id.fragment__newspapers__list_item__newspaper__image__logo))
                .getDrawable();
        return logo instanceof BitmapDrawable && ((BitmapDrawable) logo).getBitmap() != null;
    }

    /** Starts MainActivity and runs until its grid shows each newspaper with its logo. */
    public static MainActivity startMainActivity(Host host) throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final RecyclerView grid = activity.findViewById(R.id.recycler_fragment__recycler);
        // Every visible tile must show a logo, and all adapter items must be laid out.
        host.runUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++)
                if (!showsLogo(grid.getChildAt(i)))
                    return false;
            // The count > 0 test stops an empty grid from passing, since the loop above accepts
            // zero tiles.
            return grid.getChildCount() > 0 && grid.getChildCount() == grid.getAdapter().getItemCount();
        });
        return activity;
    }

    /** @return what the main screen shows: its title, each newspaper, and whether Refresh is enabled. */
    public static List<String> mainScreen(MainActivity activity) {
        final RecyclerView grid = activity.findViewById(R.id.recycler_fragment__recycler);
        final List<String> lines = new ArrayList<>();
        lines.add(activity.getTitle().toString());
        // Only tiles attached to the grid are listed, so all newspapers must fit on screen. For
        // three newspapers the result has five lines.
        for (int i = 0; i < grid.getChildCount(); i++)
            lines.add(String.format("  %s, logo %s", ((TextView) grid.getChildAt(i).findViewById(
                    R.id.fragment__newspapers__list_item__newspaper__text__display_name)).getText(),
                    showsLogo(grid.getChildAt(i)) ? "set" : "not set"));
        lines.add("Refresh database: " + (isRefreshEnabled(activity) ? "enabled" : "disabled"));
        return lines;
    }

    @Test
    public void start() throws Exception {
        final NewsApiServer server = Host.startNewsApi();
        for (String line : mainScreen(startMainActivity(new Host())))
            System.out.println(line);
        // Stops the news API server started above.
        server.stop();
    }
}
