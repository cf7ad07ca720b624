/*
 * Shared base for the screen tests. Each test gets a fresh ScreenHost, started before it and
 * closed after it. The test opens its screen through the real launcher, naming it by its own class
 * name without the trailing "Test", and drives it with helpers that tap views, long-press rows,
 * pick context menu entries and options menu items. Each helper that can send service commands
 * then calls host.runStarted, so those commands arrive before the test checks anything. open must
 * run before any helper that reads screen or rows.
 */
package com.cynodex.laguostnarutonew;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the screens' tests share: the host (ScreenHost) set up around each test, and the user's
 * moves on the screen S that the test AudioNNNNNNTest drives, opened from the launcher.
 */
abstract class ScreenTestBase<S extends Activity> {

    ScreenHost host;
    ActivityController<? extends Activity> controller;
    S screen;

    @Before
    public void startHost() throws IOException {
        // The host starts its stream server on the configured port, so every test uses that port;
        // stopHost has to close it so the next test can bind it again.
        host = new ScreenHost();
    }

    @After
    public void stopHost() {
        host.close();
    }

    /** Opens the screen from the launcher and lets it load its playlist of the given length. */
    @SuppressWarnings("unchecked")
    void open(int tracks) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For example, Audio264023Test opens Audio264023. The host throws when launcher_classes
        // does not list the screen.
        controller = host.open(launcher, getClass().getSimpleName().replaceFirst("Test$", ""));
        // The cast assumes the launcher entry starts the screen type S that the subclass names.
        screen = (S) controller.get();
        // The playlist loads in the background, so this polls for up to 20 seconds until the row
        // count equals tracks. A count that never matches fails the test.
        assertTrue(host.runUntil(() -> rows().getChildCount() == tracks));
    }

    /** Back to the launcher and in again. */
    void reopen() {
        // Takes the old screen through its whole lifecycle before a fresh launcher opens it again.
        // A reopened screen is always expected to show 4 tracks.
        controller.pause().stop().destroy();
        open(4);
    }

    ViewGroup rows() {
        // The rows sit one level below the recycler, in its first child, so rows().getChildCount()
        // counts the rows shown.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    void tap(int id) {
        // performClick returns true only when a click listener handled the tap, so tapping a view
        // without one fails here.
        assertTrue(screen.findViewById(id).performClick());
        host.runStarted();
    }

    /** Long-presses the row and returns its context menu's entries. */
    List<String> contextMenu(int row) {
        assertTrue(rows().getChildAt(row).performLongClick());
        // The menu is read from the newest dialog, so this assumes the long press opened a dialog
        // just now.
        ListAdapter items = latestDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void pick(int row, int entry) {
        // The entry is found by the text of its string resource. When it is missing, indexOf gives
        // -1 and the assertion fails.
        int position = contextMenu(row).indexOf(screen.getString(entry));
        assertTrue(position >= 0);
        shadowOf(latestDialog()).clickOnItem(position);
        host.runStarted();
    }

    /** The options menu the action bar holds. */
    Menu optionsMenu() {
        // A breadth-first search of the view tree. Children are appended to the same list as it is
        // walked, so each view is visited once until an ActionMenuView turns up.
        List<View> views = new ArrayList<>(Arrays.asList(screen.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ActionMenuView) {
                return ((ActionMenuView) views.get(i)).getMenu();
            }
            for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
            }
        }
        throw new AssertionError("no options menu");
    }

    void select(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        host.runStarted();
    }

    /** Whether the control has the active tint, as the play button always has. */
    boolean active(int id) {
        // The play button is the reference, so true means the control shares its colour filter.
        return ((ImageView) screen.findViewById(id)).getColorFilter()
                .equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    int icon(int id) {
        // The drawable's source resource id, so tests compare icons by resource rather than by
        // pixels.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    byte[] read(Uri uri) throws IOException {
        try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
