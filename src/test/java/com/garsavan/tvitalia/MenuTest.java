/*
 * Tests of the menu screen's list, search, favourites, settings, player controls and social
 * buttons. Each test drives menu through AppTest's click and idle, then reads the views back. Each
 * one starts from the state AppTest.open builds: a fresh menu on channels served locally. The
 * dialog tests open a dialog with a click first, because ShadowAlertDialog.getLatestAlertDialog
 * only returns one that has already been shown. restart() destroys and rebuilds the activity, so
 * whatever survives it was stored outside the activity.
 */
package com.garsavan.tvitalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTest {

    /**
     * Gives the drawable resource the row's favourite icon was made from, so it can be compared
     * with R.mipmap ids.
     */
    int prefIcon(int position) {
        return resourceOf(row(position).findViewById(R.id.itemPref));
    }

    /**
     * The cast assumes the screen's background is a plain colour, and it throws if another kind of
     * drawable is set.
     */
    int background() {
        return ((ColorDrawable) activity.findViewById(R.id.menuActivity).getBackground()).getColor();
    }

    /**
     * Presses no button, so the caller picks the dialog's outcome and must call idle() afterwards
     * for the list to update.
     */
    AlertDialog search(String text) {
        click(R.id.btnSearch);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.searchText)).setText(text);
        return dialog;
    }

    @Test
    public void openShowsChannelList() throws Exception {
        assertArrayEquals(new chUkraina().names(), shownNames());
        // The start leaves the platform's certificate and hostname checks in force.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("tv.example.org",
                SSLContext.getDefault().createSSLEngine().getSession()));
    }

    @Test
    public void rowShowsNameLogoAndFavouriteIcon() {
        // With six channels this is index 5, which is also the last row shown because nothing is
        // filtered yet.
        int last = urls.length - 1;
        assertEquals("La7", shownNames()[last]);
        assertEquals(R.mipmap.ic_launcher, resourceOf(row(last).findViewById(R.id.itemImage)));
        // A row that is not a favourite shows ic_pref; in the favourites view the same row shows
        // ic_minus, the removal icon.
        assertEquals(R.mipmap.ic_pref, prefIcon(0));
        click(row(0).findViewById(R.id.itemPref));
        click(R.id.btnPref);
        assertEquals(R.mipmap.ic_minus, prefIcon(0));
    }

    @Test
    public void tapOnPlayerShowsAndHidesControls() {
        View controls = activity.findViewById(R.id.playerControl);
        // Assumes the controls start visible, so the first tap hides them and the second shows
        // them again.
        click(R.id.frameLayout);
        assertEquals(View.GONE, controls.getVisibility());
        click(R.id.frameLayout);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void searchShowsMatchingNamesAndEmptyTextShowsAll() {
        // Mixed case and a trailing space still match the three Rai names, so the match ignores
        // case and surrounding spaces.
        search("rAI ").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{"Rai Uno", "Rai Due", "Rai Tre"}, shownNames());
        // The negative button leaves the list as it was, still 3 rows, whatever text was typed.
        search("zzz").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, shownNames().length);
        search("zzz").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, shownNames().length);
        // Empty text clears the filter and shows every channel again.
        search("").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new chUkraina().names(), shownNames());
    }

    @Test
    public void favouritesAreAddedShownRemovedAndKept() {
        // Rows 2, 0 and then 0 again give Rai Tre and Rai Uno in that order, so favourites keep
        // the order they were added in and a second tap adds no duplicate.
        click(row(2).findViewById(R.id.itemPref));
        click(row(0).findViewById(R.id.itemPref));
        click(row(0).findViewById(R.id.itemPref));
        click(R.id.btnPref);
        assertArrayEquals(new String[]{"Rai Tre", "Rai Uno"}, shownNames());
        // In the favourites view the tap removes Rai Uno, and the list refreshes at once.
        click(row(1).findViewById(R.id.itemPref));
        assertArrayEquals(new String[]{"Rai Tre"}, shownNames());
        click(R.id.btnList);
        assertArrayEquals(new chUkraina().names(), shownNames());
        // Favourites survive the rebuild; start() only resets isListPref, so the list is not the
        // thing carrying them over.
        restart();
        click(R.id.btnPref);
        assertArrayEquals(new String[]{"Rai Tre"}, shownNames());
    }

    @Test
    public void settingsChangeThemeAndWindowAndAreKept() {
        click(R.id.btnOptions);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The ids are used as the layout spells them.
        for (int id : new int[]{R.id.optNoch, R.id.optBackgorund, R.id.optFullscreen}) {
            ((CheckBox) dialog.findViewById(id)).setChecked(true);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.BLACK, background());
        restart();
        assertEquals(Color.BLACK, background());
        int flags = activity.getWindow().getAttributes().flags;
        // The mask checks only the fullscreen bit, since the window carries other flags too.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        click(R.id.btnOptions);
        assertTrue(((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.optBackgorund)).isChecked());
    }

    @Test
    public void socialButtonsOpenTheirPagesInABrowser() {
        click(R.id.btnInsta);
        // getNextStartedActivity takes intents off a queue, so each click's intent is read once,
        // in order.
        Intent insta = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, insta.getAction());
        assertEquals("https://www.instagram.com/example_user/", insta.getDataString());
        click(R.id.btnVK);
        assertEquals("https://vk.com/example_user", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
