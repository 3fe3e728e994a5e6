/*
 * Robolectric tests of MainActivity's menu: starting it, tapping rows, going up, filtering with
 * the search box, filling the bearings form, and checking the destination string sent to
 * ZeusActivity. The helpers fetch the list from the list container's first child on every call, so
 * they follow whatever the menu shows after each step, and they read rows as the adapter's item
 * strings rather than the text shown.
 */
package uk.dallalor.mars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ListView list() {
        // Fetched on every call so each use sees the container's current child after the menu
        // changes level.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.list_container)).getChildAt(0);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Items are destination keys such as "mars_landing", not the labels drawn in the row.
        for (int i = 0; i < list().getCount(); i++) rows.add((String) list().getItemAtPosition(i));
        return rows;
    }

    private void tap(String row) {
        // Finds the row by its key, so a tap depends on the key being in the current list.
        shadowOf(list()).performItemClick(rows().indexOf(row));
    }

    private String launched() {
        // getNextStartedActivity consumes the recorded intent, so each launch can be read only
        // once and a later check for null sees nothing further.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZeusActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("ENTITY");
    }

    private TextView title() {
        View content = activity.findViewById(android.R.id.content);
        // Measures and lays the content out at 1080 by 1920 so the toolbar's views get real sizes;
        // without a layout pass every width would be zero.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1080, 1920);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_transaction);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                // The title must have been given room, not squeezed out by the search box.
                assertTrue(child.getWidth() > 0);
                return (TextView) child;
            }
        }
        // Reached only when the toolbar has no TextView child.
        throw new AssertionError("no title view");
    }

    @Test
    public void startShowsTitleAndBodiesWithIconsAfterTheLicenceIsRefused() {
        assertFalse(activity.isFinishing());
        assertEquals("Mars VR", title().getText().toString());
        assertEquals(Arrays.asList("mars_landing", "phobos_landing", "deimos_landing"), rows());
        // Row views hold the icon first and the label second; the label carries two leading
        // spaces.
        ViewGroup row = (ViewGroup) list().getAdapter().getView(1, null, list());
        assertEquals("  Phobos", ((TextView) row.getChildAt(1)).getText().toString());
        assertNotNull(((ImageView) row.getChildAt(0)).getDrawable());
        assertNotNull(((TextView) row.getChildAt(1)).getTypeface());
    }

    @Test
    public void bodyListsItsSitesThenOtherLocationsAndBearings() {
        tap("mars_landing");
        // A body's landing sites come first, then the entries for other locations and bearings.
        assertEquals(Arrays.asList("mars_landing_gale", "mars_landing_jezero", "mars_landing_meridiani", "mars_features", "mars_bearings"), rows());
        ViewGroup row = (ViewGroup) list().getAdapter().getView(3, null, list());
        assertEquals("  Other locations", ((TextView) row.getChildAt(1)).getText().toString());
        tap("mars_landing_gale");
        assertEquals("mars_landing_gale", launched());
    }

    @Test
    public void bodyWithoutSitesGoesToFeaturesAndOneWithNeitherOpensTheViewer() {
        tap("phobos_landing");
        // Phobos has no landing sites, so tapping it goes straight to its features.
        assertEquals(Arrays.asList("phobos_feature_stickney"), rows());
        // Up returns to the bodies list before Deimos is tapped.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        tap("deimos_landing");
        // Deimos has neither sites nor features, so the viewer is launched with the bare body
        // name.
        assertEquals("deimos", launched());
    }

    @Test
    public void searchFiltersFeaturesAndTappingOneOpensTheViewer() {
        tap("mars_landing");
        tap("mars_features");
        // Six features are listed before any filter.
        assertEquals(6, rows().size());
        EditText search = (EditText) activity.findViewById(R.id.searchbox);
        assertEquals(View.VISIBLE, search.getVisibility());
        // While the search box shows, the title still names the body.
        assertEquals("Mars", title().getText().toString());
        assertTrue(search.getWidth() > 0);
        search.setText("MONS");
        // Typing "MONS" keeps the two entries containing "mons", so matching ignores case.
        assertEquals(Arrays.asList("mars_feature_olympus mons", "mars_feature_arsia mons"), rows());
        tap("mars_feature_arsia mons");
        assertEquals("mars_feature_arsia mons", launched());
    }

    @Test
    public void bearingsFormChecksRangesAndLaunchesValidValues() {
        tap("mars_landing");
        tap("mars_bearings");
        assertNotNull(((ImageView) activity.findViewById(R.id.map)).getDrawable());
        ImageButton launch = (ImageButton) activity.findViewById(R.id.launch);
        assertNotNull(launch.getDrawable());
        EditText lat = (EditText) activity.findViewById(R.id.latitude);
        EditText lon = (EditText) activity.findViewById(R.id.longitude);

        launch.performClick();
        // Empty fields launch nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A lone sign or point does not parse as a number, so the click is ignored.
        lat.setText("-");
        lon.setText(".");
        launch.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        lat.setText("95");
        lon.setText("-200");
        // Errors appear as the text changes, before any click.
        assertEquals("Value must be between -90 and 90", lat.getError().toString());
        assertEquals("Value must be between -180 and 180", lon.getError().toString());
        launch.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        lat.setText("12.5");
        lon.setText("-40");
        launch.performClick();
        // A valid pair launches "mars_bearings_" followed by latitude and longitude as typed,
        // joined by an underscore.
        assertEquals("mars_bearings_12.5_-40", launched());
    }

    @Test
    public void upButtonReturnsToThePreviousMenu() {
        tap("mars_landing");
        tap("mars_features");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // One step up leads back to Mars's five rows, a second to the bodies.
        assertEquals(5, rows().size());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Arrays.asList("mars_landing", "phobos_landing", "deimos_landing"), rows());
    }

    @Test
    public void returningFromTheViewerShowsTheMenuWithoutOpeningTheViewerAgain() {
        tap("mars_landing");
        tap("mars_landing_gale");
        assertEquals("mars_landing_gale", launched());
        // Stopping and restarting the activity stands in for coming back from the viewer; the menu
        // must not relaunch the destination tapped before.
        controller.pause().stop().restart().start().resume();
        tap("phobos_landing");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Going down to Phobos and back up twice launches nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap("deimos_landing");
        assertEquals("deimos", launched());
        controller.pause().stop().restart().start().resume();
        // Returning from a viewer opened straight from the bodies list leaves that list showing
        // and launches nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("mars_landing", "phobos_landing", "deimos_landing"), rows());
    }
}
