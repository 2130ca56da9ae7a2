/*
 * Opens the Audio20821 screen from the launcher through AndroidHost, which serves the tracks
 * locally, and checks the screen's playlist and its track-info dialog. trackInfo clicks a row,
 * lets the host run what the click started, then joins the dialog's title text and shoutcast text
 * with a bar.
 */
package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio20821Test {

    private AndroidHost host;
    private Audio20821 screen;

    @Before
    public void open() throws Exception {
        host = new AndroidHost();
        // Each test builds a new host, and close in @After stops its web server, so the next host
        // can bind the same fixed port.
        screen = (Audio20821) host.open("Audio20821");
    }

    @After
    public void close() {
        host.close();
    }

    private String trackInfo(int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // settle runs the tasks and services the click queued, so the dialog is filled in before
        // it is read.
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
    }

    @Test
    public void listsItsExpandedPlaylist() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Episode 1: chime", ((PlaylistAdapter) list.getAdapter()).getItem(4).title);
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStream() throws Exception {
        // A file row shows its title, and its shoutcast line stays empty.
        assertEquals("Organ|", trackInfo(0));
        String stream = trackInfo(3);
        // The stream row's shoutcast text must carry the song title the local server serves and
        // the online status.
        assertTrue(stream, stream.startsWith("Live radio"));
        assertTrue(stream, stream.contains("Mivorio Radio - Evening tones"));
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_status_online)));
    }
}
