/*
 * Checks the two feedback screens against the API server started by TestHost. Submitting with
 * nothing entered does nothing. A rated or written submit is posted, recorded by the server, and
 * then the screen finishes. The stars test also points the API at a port with nothing listening
 * and expects the same toast and finish when the post fails. The server's feedback count is read
 * before each submit so that entries it already holds don't shift the index of the new one.
 */
package com.mellevex.tibeiv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.RatingBar;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.TestHost;
import com.mellevex.tibeiv.stub.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void starsArePostedAndStoredThenToastAndCloseOnAnswerOrError() throws Exception {
        ApiServer api = TestHost.startApi();
        int before = api.feedback().size();
        FeedbackActivity rate = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        rate.findViewById(R.id.submit).performClick();
        // No dialog and no finish show that a submit without a rating is ignored.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(rate.isFinishing());

        ((RatingBar) rate.findViewById(R.id.rate)).setRating(4);
        rate.findViewById(R.id.submit).performClick();
        TestHost.waitFor(rate::isFinishing);
        assertEquals(rate.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
        List<JSONObject> stored = api.feedback();
        assertEquals(before + 1, stored.size());
        // A delta of 0 means the stored stars must be exactly 4.
        assertEquals(4, stored.get(before).getDouble("stars"), 0);

        // Binding port 0 takes a free port, and closing the socket at the end of the try leaves
        // that port with nothing listening, so the post fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            TestHost.pointApiAt(closed.getLocalPort());
        }
        try {
            FeedbackActivity offline = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            ((RatingBar) offline.findViewById(R.id.rate)).setRating(2);
            // Clearing earlier toasts makes sure the check below can only see a toast from this
            // failed submit.
            ShadowToast.reset();
            offline.findViewById(R.id.submit).performClick();
            TestHost.waitFor(offline::isFinishing);
            // On error the screen shows the same feedback_submitted text as on success.
            assertEquals(rate.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
        } finally {
            // In finally, so later tests reach the server again even if an assert above fails.
            TestHost.pointApiAt(api.port());
        }
    }

    @Test
    public void textIsPostedAndStoredEmptyTextSendsNothing() throws Exception {
        ApiServer api = TestHost.startApi();
        int before = api.feedback().size();
        // FeedbackActivity2 takes free text instead of stars; an empty content field must not post
        // or close the screen.
        FeedbackActivity2 activity = Robolectric.buildActivity(FeedbackActivity2.class).setup().get();
        activity.findViewById(R.id.submit).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.content)).setText("Works well");
        activity.findViewById(R.id.submit).performClick();
        TestHost.waitFor(activity::isFinishing);
        List<JSONObject> stored = api.feedback();
        assertEquals(before + 1, stored.size());
        assertEquals("Works well", stored.get(before).getString("content"));
    }
}
