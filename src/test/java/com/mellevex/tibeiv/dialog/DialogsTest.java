/*
 * Opens each of the app's four dialogs on one Robolectric activity and works its button. The
 * loading dialog must show the loading_hint text, and the OK dialog must close. The safe-tip
 * dialog must name the app and, on got_it, close and raise the stored show count by one through
 * the interstitial manager it was given. The exit dialog's OK must close it and finish the
 * activity. The show count is read just before the tip, so only that dialog's click can account
 * for the rise of one.
 */
package com.mellevex.tibeiv.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.lbof.InterstitialAdManager;
import com.mellevex.tibeiv.support.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void dialogsOpenWithTheirLayoutsAndTheirButtonsWork() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        LoadingDialog loading = new LoadingDialog(activity);
        loading.show();
        assertTrue(loading.isShowing());
        assertEquals(activity.getString(R.string.loading_hint), ((TextView) loading.findViewById(R.id.hint)).getText().toString());

        OkDialog ok = new OkDialog(activity);
        ok.show();
        ok.findViewById(R.id.ok_btn).performClick();
        assertFalse(ok.isShowing());

        // The tip names the app; its button closes it and shows the ad, which counts the show.
        int shows = ConfigStore.getConfig().getShowCount();
        // The tip only receives the manager; the count checked below proves got_it makes this
        // manager show an ad and record the show in ConfigStore.
        SafeTipDialog tip = new SafeTipDialog(activity, new InterstitialAdManager(activity, false, true, null));
        tip.show();
        assertTrue(((TextView) tip.findViewById(R.id.safe_tip)).getText().toString().contains(activity.getString(R.string.app_name)));
        tip.findViewById(R.id.got_it).performClick();
        assertFalse(tip.isShowing());
        assertEquals(shows + 1, ConfigStore.getConfig().getShowCount());

        ExitDialog exit = new ExitDialog(activity);
        exit.show();
        // Checked before the click, so a finishing activity afterwards can only come from the exit
        // dialog's OK button.
        assertFalse(activity.isFinishing());
        exit.findViewById(R.id.ok_btn).performClick();
        assertFalse(exit.isShowing());
        assertTrue(activity.isFinishing());
    }
}
