/*
 * Gives each screen test a fresh host, player and started screen, then tears the host down
 * afterwards. Subclasses find the list rows, views, menus, the latest dialog and stored
 * preferences through these helpers. After a click or a menu choice the helpers run host.pump, so
 * posted work and started services have been handled before the test asserts. The receiver check
 * runs once for every subclass.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The fixture and helpers the screen tests share: the screen started as the host starts it
 * (ScreenHost), its list rows, views, context and options menus, latest dialog and stored modes;
 * and the one check every screen shares, that its receivers hear only this app.
 */
abstract class ScreenTestBase<A extends Activity> {
    static final String STREAM = "http://127.0.0.1:8707/stream";
    static final String EPISODE = "http://127.0.0.1:8707/episode1.wav";

    private final Class<A> screenClass;

    ScreenHost host;
    ActivityController<A> controller;
    A screen;
    /**
     * The player is the AudioService instance the host returns to every bind, so a test sees the
     * same object the screen is bound to.
     */
    AudioService player;

    ScreenTestBase(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void open() throws Exception {
        // The host goes first so that the stub server, the shadows and the bind results exist
        // before the screen's setup binds and loads.
        host = new ScreenHost();
        player = host.service(AudioService.class);
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        // Running the looper and the started services here lets tests begin from a settled screen.
        host.pump();
    }

    @After
    public void close() {
        // Stopping the server frees its port and resetting the task executor undoes any override a
        // test installed.
        host.close();
    }

    @Test
    public void theReceiversHearOnlyThisApp() {
        // Each registered receiver must carry the RECEIVER_NOT_EXPORTED bit, and its toString
        // names the failing receiver in the message.
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            assertEquals(receiver.broadcastReceiver.toString(), Context.RECEIVER_NOT_EXPORTED,
                    receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        }
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    View row(int index) {
        RecyclerView list = list();
        // A fixed 480 by 2000 layout makes the RecyclerView create holders. Only rows laid out
        // within that height have one, so a larger index yields no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    int indexOf(String title) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (title.equals(((AudioItem) adapter().getItem(i)).title)) return i;
        }
        // A missing title fails the test with its name instead of returning an index.
        throw new AssertionError("no track " + title);
    }

    /** The row's context menu, built as a long press builds it. */
    Menu trackMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        return menu;
    }

    MenuItem menuItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        return null;
    }

    /** Chooses an item of the row's context menu. */
    void select(int index, String title) {
        MenuItem item = menuItem(trackMenu(index), title);
        // The assertion reports a missing menu entry by its title before it is chosen.
        assertNotNull(title + " not offered", item);
        screen.onContextItemSelected(item);
        host.pump();
    }

    /** Rotates while the row's asset info is still read, before the expandable playlist is back. */
    void rotateWhileAssetInfoIsRead(int index) {
        // A dialog is expected to be showing. Afterwards a no-op executor keeps the Track info
        // read from ever running, and it stays in place until close resets it.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        select(index, "Track info");
        controller.recreate();
        // recreate makes a new activity, so the stored screen must be refreshed or later helpers
        // would use the destroyed one.
        screen = controller.get();
        host.pump();
    }

    String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    String prefs(String key) {
        // The file is read in mode 0, private to the app, and the result is null when the key is
        // absent.
        return screen.getSharedPreferences("com.mivorio.dev677982.app721848.AudioActivity", 0).getString(key, null);
    }

    Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }
}
