/*
 * Robolectric tests of the schedule screen, run on EQAppTestBase's launch, host and waitFor.
 * openSchedule is the shared path: it clicks the schedule's menu item, runs the main looper
 * briefly, then waits for the list to get an adapter, which these tests take as the sign that a
 * load has ended. The tests cover the first fill and the cache kept on a 304, a row tap opening
 * the map, and the wait for an unknown config. They also cover leaving a schedule during that
 * wait, and title narrowing, checked against the fixed Layout from layOut.
 */
package com.calvevel.EQSafety;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvevel.EQSafety.schedule.EQSchedule;
import com.google.common.io.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class EQScheduleTest extends EQAppTestBase {

    private static final int NAV_SCHEDULE = 2;

    @Test
    public void theScheduleFillsFromTheStandInAndA304KeepsTheCache() throws Exception {
        EQMainActivity main = launch();
        ListView list = openSchedule(main);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Gates open", title(list, 0));

        // The cache keeps the revision, so the next load sends If-None-Match and gets a 304.
        File cache = new File(main.getFilesDir(), EQScheduleListFragment.EQSCHEDULE_PATH);
        String cached = Files.asCharSource(cache, StandardCharsets.UTF_8).read();
        // Changing a title in the cached file shows where the next list comes from: had the second
        // load replaced the cache with fetched data, row 0 would read "Gates open" again, not
        // "Cached gates".
        Files.asCharSink(cache, StandardCharsets.UTF_8).write(cached.replace("Gates open", "Cached gates"));

        list = openSchedule(main);
        assertEquals("Cached gates", title(list, 0));
    }

    @Test
    public void tappingARowOpensItsPoiOnTheMap() throws Exception {
        EQMainActivity main = launch();
        ListView list = openSchedule(main);

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // "openMap" with the row's poiId opens the map, which shows that POI
        waitFor(() -> main.findViewById(R.id.poiName) != null
                && "Food Court".equals(((TextView) main.findViewById(R.id.poiName)).getText().toString()), 10000);
        assertEquals(EQMapFragment.class, main.getFragmentManager().findFragmentById(R.id.container_main).getClass());
    }

    /**
     * A schedule opened before the config is known waits for the location service's
     * "config loaded" broadcast; heard, it loads at once (unheard, only after its 5 s wait).
     */
    @Test
    public void aScheduleWaitingForTheConfigLoadsWhenTheServiceAnnouncesIt() throws Exception {
        EQMainActivity main = launch();
        // With the services stopped and the config set to {}, the schedule opened next finds no
        // config and starts its wait; nothing announces the config until the service is started
        // again below.
        host.stopServices();
        EQSettings.getInstance().setConfig("{}");
        shadowOf(main).clickMenuItem(NAV_SCHEDULE);
        host.runMainLooper(200);

        main.startService(new Intent(main, EQLocationService.class));
        ListView list = main.findViewById(android.R.id.list);
        // 3 s is under the schedule's 5 s fallback wait, so an adapter within it can only come
        // from the broadcast, not the timeout.
        waitFor(() -> list.getAdapter() != null, 3000);
    }

    /**
     * A schedule opened while the config is unknown shows its cache after its
     * 5 s wait; one left during that wait crashes nothing when the wait ends.
     */
    @Test
    public void withoutTheConfigTheCacheShowsAndLeavingDuringTheLoadCrashesNothing() throws Exception {
        EQMainActivity main = launch();
        openSchedule(main);
        host.stopServices();
        EQSettings.getInstance().setConfig("{}");
        shadowOf(main).clickMenuItem(NAV_SCHEDULE);
        host.runMainLooper(100);
        ListView list = main.findViewById(android.R.id.list);
        // 8 s covers the 5 s wait with room to spare; the title read after it must be the cached
        // one left by the first open above.
        waitFor(() -> list.getAdapter() != null, 8000);
        assertEquals("Gates open", title(list, 0));

        shadowOf(main).clickMenuItem(NAV_SCHEDULE);
        host.runMainLooper(100);
        // A crash on another thread would not fail the test by itself, so the default handler is
        // swapped for one that collects throwables; the copy-on-write list takes adds from
        // whichever thread crashes.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Back: the schedule is popped off and detached while its load waits.
            main.getFragmentManager().popBackStackImmediate();
            // 6 s runs the looper past the 5 s wait, so the detached fragment's deferred load gets
            // its chance to run and crash.
            host.runMainLooper(6000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }

    /**
     * A title ellipsized on its second line is narrowed to the share of it that shows, the
     * characters of both lines. Its text is laid out here 40 characters a line (Robolectric's own
     * text layout does not break lines).
     */
    @Test
    public void anEllipsizedTwoLineTitleIsNarrowedToItsVisibleShare() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EQScheduleListAdapter adapter = new EQScheduleListAdapter(activity, Arrays.asList(
                schedule("x".repeat(100)), schedule("Gates open")));

        View row = adapter.getView(0, null, null);
        TextView title = row.findViewById(R.id.txtTitle);
        // Height 40 fits both 20-pixel lines of layOut's Layout, so the title shows two lines, the
        // second ellipsized.
        layOut(title, 40);
        // 40 characters on line 1, 38 before the ellipsis on line 2, plus two, of 100
        assertEquals(0.8f, title.getTextScaleX(), 0.001f);

        // The narrowed row is passed back as convertView for "Gates open": 10 characters, one
        // line, no ellipsis, so its scale must return to 1 rather than keep the reused row's 0.8.
        adapter.getView(1, row, null);
        layOut(title, 20);
        assertEquals(1f, title.getTextScaleX(), 0);
    }

    private ListView openSchedule(EQMainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(NAV_SCHEDULE);
        host.runMainLooper(100);
        Fragment schedule = main.getFragmentManager().findFragmentById(R.id.container_main);
        ListView list = schedule.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null, 5000);
        return list;
    }

    private static String title(ListView list, int position) {
        return ((EQSchedule) list.getAdapter().getItem(position)).getTitle();
    }

    private static EQSchedule schedule(String title) {
        return (EQSchedule) EQUtils.getObjectFromJson("{\"title\":\"" + title + "\"}", EQSchedule.class);
    }

    /**
     * Gives the title a layout of 40 characters a line, two lines at most, the second ending in an
     * ellipsis that takes two characters' room when the text does not fit; then lays the title out
     * at the height, which runs its layout listeners.
     */
    private static void layOut(TextView title, int height) {
        final int length = title.getText().length();
        // mLayout is TextView's private layout field; setting it by reflection makes the title
        // measure against this Layout instead of Robolectric's unbroken line.
        ReflectionHelpers.setField(title, "mLayout", new Layout(title.getText(), new TextPaint(), 400, Layout.Alignment.ALIGN_NORMAL, 1, 0) {
            public int getLineCount() { return length > 40 ? 2 : 1; }
            public int getLineStart(int line) { return Math.min(line * 40, length); }
            public int getEllipsisStart(int line) { return line == 1 && length > 80 ? 38 : 0; }
            public int getEllipsisCount(int line) { return line == 1 && length > 80 ? length - 78 : 0; }
            public int getLineTop(int line) { return line * 20; }
            public int getLineDescent(int line) { return 4; }
            public int getParagraphDirection(int line) { return DIR_LEFT_TO_RIGHT; }
            public boolean getLineContainsTab(int line) { return false; }
            public Directions getLineDirections(int line) { return DIRS_ALL_LEFT_TO_RIGHT; }
            public int getTopPadding() { return 0; }
            public int getBottomPadding() { return 0; }
        });
        title.layout(0, 0, 400, height);
    }
}
