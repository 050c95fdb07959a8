/*
 * Test helpers that drive a track row's long-press menu on a Robolectric screen. row lays the list
 * out at a fixed size so that the row at a position has a view holder. open long-presses that row
 * and reads the menu entries out of the latest dialog's list adapter. groups and choose both build
 * on open: groups collects the entries' group ids and then dismisses the menu, while choose taps
 * an entry and then pumps the device. open relies on the long press having just shown a new
 * dialog, since it reads ShadowDialog.getLatestDialog.
 */
package com.mivorio.dev775341.app914411;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;

/** A track row's long-press menu as the screen shows it: Android's context menu dialog. */
final class TrackMenu {
    private TrackMenu() {
    }

    /** The row at position, with the list laid out on a phone's screen so that its rows are current. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without a measure and layout pass, the RecyclerView has bound no rows, so
        // findViewHolderForAdapterPosition returns null. A position whose row does not fit in 1080
        // by 1920 pixels also gives null here, and .itemView then throws a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and returns the entries of the menu that opens, which stays open. */
    static List<MenuItem> open(View row) {
        // This fails the test when nothing on the row consumed the long press, which would mean no
        // menu opened.
        assertTrue(row.performLongClick());
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            // The cast relies on the context menu dialog's adapter holding the MenuItem objects
            // themselves. Any other entry type throws a ClassCastException.
            items.add((MenuItem) entries.getItem(i));
        }
        return items;
    }

    /** The group ids that the row's menu offers, in order; the menu is closed again. */
    static List<Integer> groups(Activity screen, int position) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : open(row(screen, position))) {
            groups.add(item.getGroupId());
        }
        // Closing the menu leaves the screen as it was before the call, so a later open or choose
        // starts from no open menu.
        ShadowDialog.getLatestDialog().dismiss();
        return groups;
    }

    /** Taps the row menu's entry of the group, which the menu must offer, and lets the work run. */
    static void choose(Activity screen, int position, int group) {
        List<MenuItem> items = open(row(screen, position));
        int index = 0;
        // The scan stops at the first entry of the group, so when a group appears twice the first
        // one wins. The index is the list position that performItemClick expects.
        while (index < items.size() && items.get(index).getGroupId() != group) {
            index++;
        }
        assertTrue("group " + group + " offered", index < items.size());
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        Device.pump();
    }
}
