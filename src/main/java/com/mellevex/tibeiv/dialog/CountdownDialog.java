/*
 * Shows the time left until the stored end timestamp as HH:MM:SS, refreshing once a second through
 * a Handler. It also offers a button that shows the rewarded ad it was given. The timer is posted
 * in the constructor and reposts itself only while the dialog is showing and time remains.
 */
package com.mellevex.tibeiv.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.lbof.RewardedAdLoader;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.support.ConfigStore;

public class CountdownDialog extends BaseDialog {

    private final Handler handler = new Handler();

    Runnable timer = new Runnable() {
        @Override
        public void run() {
            try {
                AppConfig config = ConfigStore.getConfig();
                long end = System.currentTimeMillis();
                // getIntervalMs is read as an absolute end time in milliseconds. An end time
                // already past clamps to zero, which displays 00:00:00 and stops the loop.
                long distance = config.getIntervalMs() - end;
                if (distance < 0) {
                    distance = 0L;
                }
                long seconds = distance / 1000;
                int value = (int) (seconds / 3600);
                int ivalue = (int) (seconds % 60);
                // For example, 3725 seconds gives hours 1, seconds 5 and minutes (3720 % 3600) /
                // 60 = 2, shown as 01:02:05. Hours are not wrapped at 24.
                int pvalue = (int) ((seconds - ivalue) % 3600) / 60;

                String hour = value < 10 ? "0" + value : String.valueOf(value);
                String minute = pvalue < 10 ? "0" + pvalue : String.valueOf(pvalue);
                String second = ivalue < 10 ? "0" + ivalue : String.valueOf(ivalue);
                timeView.setText(hour + ":" + minute + ":" + second);

                // If the first run comes before show() has taken effect, isShowing is false. The
                // text is then set once and not repeated; after dismissal or at zero the loop
                // likewise ends.
                if (isShowing() && seconds > 0) {
                    handler.postDelayed(this, 1000L);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    RewardedAdLoader callback;
    TextView timeView;

    public CountdownDialog(Context context, RewardedAdLoader callback) {
        super(context);
        this.callback = callback;
        view = LayoutInflater.from(context).inflate(R.layout.dialog_countdown, null, false);
        initWindow(context);
        setContentView(view);
        findViewById(R.id.got_it).setOnClickListener(this);
        findViewById(R.id.ic_close).setOnClickListener(this);

        timeView = findViewById(R.id.leave_time);
        // The dialog is not cancelable, so only got_it or ic_close closes it.
        setCancelable(false);
        handler.post(timer);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // got_it asks the loader to show the ad before dismissing; ic_close only dismisses.
        if (id == R.id.got_it) {
            if (callback != null) {
                callback.show();
            }
            dismiss();
        } else if (id == R.id.ic_close) {
            dismiss();
        }
    }
}
