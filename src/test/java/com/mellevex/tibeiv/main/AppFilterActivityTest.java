/*
 * Tests the app filter screen, which lists installed packages with the selected ones first, shows
 * and stores the filter mode from its radio group, and keeps the selection in ConfigStore as one
 * separator-joined string. Packages are installed in Robolectric's package manager before the
 * activity is built. The list fills asynchronously, so each test waits until a third row is bound
 * before reading positions. The second test also checks that selection matches whole package
 * names. It checks too that a resume reloads the apps off the main thread but changes the adapter
 * only on it.
 */
package com.mellevex.tibeiv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Checkable;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellevex.tibeiv.IConstant;
import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.TestHost;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppFilterActivityTest {

    @Test
    public void listsSelectedAppsFirstTogglesThemAndStoresTheMode() {
        install("com.aaa.notes");
        install("com.android.chrome");
        AppConfig config = ConfigStore.getConfig();
        // Mode 2 is stored before the screen opens, so it must read the mode on start and check
        // prohibit_app; tapping allow_app must then store 1.
        config.setAppFilterMode(2);
        ConfigStore.saveConfig(config);

        AppFilterActivity activity = Robolectric.buildActivity(AppFilterActivity.class).setup().get();
        RadioGroup group = activity.findViewById(R.id.rg);
        assertEquals(R.id.prohibit_app, group.getCheckedRadioButtonId());
        activity.findViewById(R.id.allow_app).performClick();
        assertEquals(1, ConfigStore.getConfig().getAppFilterMode());

        // com.android.chrome is in the default list, so it comes before com.aaa.notes.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Reading rows before they are bound would give null view holders, so this waits for the
        // adapter and the holder at position 2.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() >= 3 && list.findViewHolderForAdapterPosition(2) != null);
        assertEquals("com.android.chrome", pkgAt(list, 0));
        // The test fixes only the first row, so notes may be at position 1 or 2 and is located
        // before use.
        int notes = pkgAt(list, 1).equals("com.aaa.notes") ? 1 : 2;
        assertEquals("com.aaa.notes", pkgAt(list, notes));

        // Notes is toggled by tapping its row, while chrome is toggled through its switch; both
        // paths must update the stored selection.
        list.findViewHolderForAdapterPosition(notes).itemView.performClick();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_switch).performClick();
        TestHost.waitFor(() -> true);
        // Splitting on IConstant.separator gives whole names, so contains checks exact package
        // matches, not substrings.
        List<String> stored = Arrays.asList(ConfigStore.getConfig().getSelectedApps().split(IConstant.separator));
        assertTrue(stored.contains("com.aaa.notes"));
        assertFalse(stored.contains("com.android.chrome"));
        assertTrue(((Checkable) list.findViewHolderForAdapterPosition(notes).itemView.findViewById(R.id.item_switch)).isChecked());
        assertFalse(((Checkable) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_switch)).isChecked());
    }

    @Test
    public void selectionMatchesWholePackageNamesAndAResumeRefillsTheListOnTheMainThread() throws Exception {
        install("com.aaa.notes");
        install("com.aaa.notes.pro");
        AppConfig config = ConfigStore.getConfig();
        // Only the longer name is selected: "com.aaa.notes" is a prefix of it, so a substring
        // match would wrongly treat notes as selected.
        config.setSelectedApps("com.aaa.notes.pro");
        ConfigStore.saveConfig(config);
        ActivityController<AppFilterActivity> screen = Robolectric.buildActivity(AppFilterActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler_view);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() >= 3 && list.findViewHolderForAdapterPosition(2) != null);

        // A name inside the selected one is neither listed first nor shown as selected.
        assertEquals("com.aaa.notes.pro", pkgAt(list, 0));
        int notes = pkgAt(list, 1).equals("com.aaa.notes") ? 1 : 2;
        assertEquals("com.aaa.notes", pkgAt(list, notes));
        assertFalse(((Checkable) list.findViewHolderForAdapterPosition(notes).itemView.findViewById(R.id.item_switch)).isChecked());

        // Tapping it adds it; tapping the first stored name removes just that name.
        list.findViewHolderForAdapterPosition(notes).itemView.performClick();
        // The newly tapped name is appended after the one already stored.
        assertEquals("com.aaa.notes.pro,com.aaa.notes", ConfigStore.getConfig().getSelectedApps());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Removing "com.aaa.notes.pro" must leave "com.aaa.notes" whole, so removal works on whole
        // names and cuts no substring.
        assertEquals("com.aaa.notes", ConfigStore.getConfig().getSelectedApps());

        // A resume reads the apps on a worker thread but changes the adapter only on the main thread.
        install("com.aaa.late");
        // The count is taken before the resume so the loop can prove the new package is not added
        // early.
        int shown = list.getAdapter().getItemCount();
        screen.pause().resume();
        // While the test thread sleeps, the main looper is not advanced, so an unchanged count for
        // a full second shows the worker thread never changes the adapter itself.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            assertEquals(shown, list.getAdapter().getItemCount());
        }
        // Once main-thread work runs, the list must grow by exactly the one package installed
        // above.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == shown + 1);
    }

    /**
     * Sets the package name on both PackageInfo and its ApplicationInfo, then registers the
     * package so the screen's package query returns it.
     */
    private static void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Reads the package-name text of the row bound at a position; an unbound row gives a null
     * holder and a NullPointerException, so callers wait for binding first.
     */
    private static String pkgAt(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_pkgname)).getText().toString();
    }
}
