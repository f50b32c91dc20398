package com.garsavan.tvitalia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts menu as the launcher does, and taps its views as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    StreamServer server;
    ActivityController<menu> controller;
    menu activity;
    String[] urls;

    @Before
    public void open() throws IOException {
        server = new StreamServer(0);
        chUkraina.server = server.address();
        urls = new chUkraina().urls();
        // The host's part: Robolectric does not create the manifest's content provider itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
        start();
    }

    @After
    public void close() {
        server.stop();
    }

    // As in a new process: statics of menu live on across tests in one sandbox.
    void start() {
        menu.isListPref = false;
        controller = Robolectric.buildActivity(menu.class).setup();
        activity = controller.get();
        idle();
    }

    void restart() {
        controller.pause().stop().destroy();
        start();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    void click(int id) {
        click(activity.findViewById(id));
    }

    Player player() {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    boolean loadingShown() {
        return menu.layoutLoading.getVisibility() == View.VISIBLE;
    }

    View row(int position) {
        return activity.listView.getChildAt(position);
    }

    String[] shownNames() {
        String[] names = new String[activity.listView.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) row(i).findViewById(R.id.itemName)).getText().toString();
        }
        return names;
    }

    static int resourceOf(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    // Moves the main looper's clock on until the condition holds, for at most the given time.
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long waited = 0; !condition.getAsBoolean(); waited += 50) {
            if (waited >= millis) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return true;
    }
}
