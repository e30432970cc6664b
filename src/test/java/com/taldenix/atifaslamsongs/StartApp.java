/*
 * Runs the songs activity once and prints its rows. When a row is given, it clicks that row and
 * reports whichever outcome appears first: a loaded track with its dialog, or an error shown in
 * the message view or a toast.
 */
package com.taldenix.atifaslamsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here (see README): lists the rows, saves
 * target/screen.png, and with -Drow=N taps that row and saves target/dialog.png of what opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio261819 activity = Robolectric.buildActivity(Audio261819.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.songs);
        host.runUntil(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("row " + i + ": " + list.getItemAtPosition(i));
        }
        Host.screenshot(activity.getWindow().getDecorView(), "target/screen.png");
        String row = System.getProperty("row");
        // Without -Drow the run stops after the list screenshot; a value that is not an integer
        // makes parseInt below throw NumberFormatException.
        if (row == null) {
            return;
        }
        shadowOf(list).performItemClick(Integer.parseInt(row));
        TextView message = (TextView) activity.findViewById(R.id.message);
        // Any of three outcomes ends the wait: the activity's trackLoaded flag, the inline message
        // view turning visible, or any toast having been shown.
        host.runUntil(() -> activity.trackLoaded || message.getVisibility() == View.VISIBLE || ShadowToast.getLatestToast() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Because trackLoaded is tested first, dialog is only dereferenced after a track has
        // loaded.
        if (activity.trackLoaded && dialog.isShowing()) {
            System.out.println("dialog 2: " + activity.artist + " / " + activity.album + " / " + activity.year
                    + (activity.player != null && activity.player.isPlaying() ? ", playing" : ""));
            View window = dialog.getWindow().getDecorView();
            // The dialog's decor view is measured and laid out by hand before capture. Width may
            // not exceed the activity's decor width (AT_MOST), and height is unbounded, so a
            // 1080-pixel-wide screen gives at most 1080 wide.
            window.measure(View.MeasureSpec.makeMeasureSpec(activity.getWindow().getDecorView().getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            Host.screenshot(window, "target/dialog.png");
        } else {
            // The visible message view's text wins over the latest toast's text; the new capture
            // overwrites screen.png.
            System.out.println("message: " + (message.getVisibility() == View.VISIBLE ? message.getText() : ShadowToast.getTextOfLatestToast()));
            Host.screenshot(activity.getWindow().getDecorView(), "target/screen.png");
        }
    }
}
