/*
 * Builds each component the way a screen would and checks it against the Robolectric framework. A
 * RecyclerView using ColumnGridLayoutManager is attached inside an activity, and the span count is
 * read before and after the first layout. This is done under the activity's own theme and under a
 * platform theme that lacks the app's attributes. The test also checks that the manager's
 * recyclerView reference is set on attach and cleared on detach. Settings is a minimal
 * PreferenceActivity holding one CustomCheckboxPreference whose long title must be allowed more
 * than one line.
 */
package com.ixlerel.dev380605.app968673;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ColumnGridLayoutManager and CustomCheckboxPreference, set up as a screen would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    /**
     * Twelve plain TextView rows labelled "Row n", enough to fill a grid layout.
     */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An anonymous subclass because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("Row " + position);
        }

        @Override
        public int getItemCount() {
            return 12;
        }
    }

    /** A grid three screens wide, in its own screen; the span count after its first layout. */
    private int spanAfterLayout(int theme) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // Zero keeps the activity's own theme, which carries the app's attributes.
        if (theme != 0) {
            // a theme of the platform's alone, without the app's attributes
            Resources.Theme platform = activity.getResources().newTheme();
            platform.applyStyle(theme, true);
            list = new RecyclerView(new ContextThemeWrapper(activity, platform));
        }
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        list.setAdapter(new Rows());
        FrameLayout frame = new FrameLayout(activity);
        // The width is three screen widths and the height is fixed at 600, which gives the layout
        // manager a known width to fit columns to.
        frame.addView(list, new FrameLayout.LayoutParams(3 * ThemeUtils.getScreenWidth(activity), 600));
        activity.setContentView(frame);
        // attached, not laid out yet: the count stays and waits for the layout
        assertEquals(2, manager.getSpanCount());
        assertTrue(manager.recyclerView.get() == list);
        // Running the main looper lets the pending layout pass happen, after which the span count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        int span = manager.getSpanCount();
        frame.removeView(list);
        // Detaching the list clears the manager's reference to it.
        assertNull(manager.recyclerView.get());
        return span;
    }

    @Test
    public void theGridFitsItsColumnsToTheScreenWhenTheThemeAsks() {
        // column width nearest a third of 3 screens: 6 columns
        assertEquals(6, spanAfterLayout(0));
        // Under a platform-only theme the count stays at the 2 passed to the constructor.
        assertEquals(2, spanAfterLayout(android.R.style.Theme_Material_Light));
    }

    public static class Settings extends PreferenceActivity {
        CustomCheckboxPreference preference;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            preference = new CustomCheckboxPreference(this);
            // The key and the deliberately long title make the row's title need more than one
            // line.
            preference.setKey("wifi_only");
            preference.setTitle("Download episodes only over Wi-Fi, never over mobile data, even when asked");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void theCheckboxTitleWraps() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().visible().get();
        ListView list = settings.getListView();
        // Builds the row view as the list would, with no view to recycle.
        View row = settings.preference.getView(null, list);
        TextView title = row.findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
    }
}
