/*
 * Exercises playlist and status rules apart from any screen: StreamInfo.parse on a server status
 * page, RemoteTrackInfoTask against an unreachable address, Playlist movement under repeat and
 * shuffle modes, identity versus item equality, expansion of playlist links while building, and
 * saving and loading through PlaylistLoader. The last test starts Radio245832_PlaylistManager as a
 * service and listens on LocalBroadcastManager for its answers, so the action prefix, extra names
 * and answer order must match what the manager sends. AppHost supplies the application, and its
 * run and runUntil calls let queued work finish before assertions.
 */
package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the station jobs rest on: 7.html status lines, playlist moves, expansion, saving and its age limit. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Every answer the manager broadcasts starts with this prefix; the receiver strips it so
     * answers read as broadcast.PLAYLIST_LOADED or broadcast.PLAYLIST_NOT_LOADED.
     */
    private static final String PREFIX = "com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.";

    private static Playlist playlist(int size) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost:8000/" + i + ".mp3";
            types[i] = "file";
        }
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void statusLinesAreParsedWithCommasInTheSongAndBadPagesRefused() {
        // The first six comma-separated fields are numbers taken in order as current listeners,
        // status, peak, max, unique and bitrate; everything after the sixth comma, its own comma
        // included, becomes the song title.
        StreamInfo info = StreamInfo.parse("<HTML><meta content=\"no-cache\"></head><body>3,1,9,100,2,128,Band - Song, live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
        // A page without a body status line gives null rather than an exception.
        assertNull(StreamInfo.parse("<html>no status here</html>"));
        // Too few fields, here three, or a non-numeric field, here x as the status, must throw
        // IllegalArgumentException; reaching fail means the page was accepted.
        for (String bad : new String[] {"<body>1,1,9</body>", "<body>1,x,9,100,2,128,Song</body>"}) {
            try {
                StreamInfo.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void aServerThatCannotBeReachedGivesAnErrorThenTheEmptyResult() throws Exception {
        // Collects callback arguments in order: onError adds two entries and onStreamInfo one, so
        // three entries mean both callbacks ran.
        final List<Object> calls = new ArrayList<Object>();
        // Nothing listens on localhost port 1, so the task reports ERROR_CONNECTION with the URL
        // and then hands over StreamInfo.empty().
        new RemoteTrackInfoTask(new RemoteTrackInfoTask.Callback() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String url, int errorCode) {
                calls.add(url);
                calls.add(errorCode);
            }
        }).execute("http://localhost:1/live");
        AppHost host = new AppHost();
        assertTrue(host.runUntil(() -> calls.size() == 3));
        assertEquals("http://localhost:1/live", calls.get(0));
        assertEquals(RemoteTrackInfoTask.ERROR_CONNECTION, calls.get(1));
        // assertSame shows the empty result is one shared instance, not a new object per failure.
        assertSame(StreamInfo.empty(), calls.get(2));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Trace with three items: at index 2 with repeat OFF a manual next fails and stays on 2;
        // ONE_TRACK keeps an automatic next on 2; ALL_TRACKS wraps a manual next to 0 and previous
        // from 0 back to 2; back on OFF, previous at 0 fails.
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        assertFalse(list.previous());
    }

    @Test
    public void shuffleAlwaysMovesToAnotherItem() {
        Playlist list = playlist(4);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        // Fifty manual moves from index 1 among four items must each land on a valid index
        // different from the one before.
        for (int i = 0; i < 50; i++) {
            int before = list.getCurrentIndex();
            assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
            assertTrue(list.isValidIndex(list.getCurrentIndex()));
            assertTrue(before != list.getCurrentIndex());
        }
        // With no current item yet, the first pick may be any item.
        java.util.Set<Integer> firstPicks = new java.util.HashSet<Integer>();
        // A fresh list has no current item, so over fifty first picks every one of the four
        // indices must show up; a fixed starting index would leave the set at size 1, though a
        // fair random pick could in principle miss one.
        for (int i = 0; i < 50; i++) {
            Playlist fresh = playlist(4);
            fresh.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            assertTrue(fresh.next(Playlist.AdvanceReason.MANUAL));
            firstPicks.add(fresh.getCurrentIndex());
        }
        assertEquals(4, firstPicks.size());
    }

    @Test
    public void sameStationListsAreTheSameButMatchOnlyWithTheSameItems() {
        Playlist a = playlist(3);
        Playlist b = playlist(2);
        // isSameAs holds for lists built from the same id and name whatever their items, while
        // matches also needs equal items, so sizes 3 and 2 differ.
        assertTrue(a.isSameAs(b));
        assertFalse(a.matches(b));
        assertTrue(a.matches(playlist(3)));
    }

    @Test
    public void playlistLinksExpandIntoTheirEntries() {
        // Links are expanded while the builder runs, so RadioStandIn must be serving before build
        // is called.
        RadioStandIn.start();
        Playlist list = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[] {"http://localhost:8000/playlist.pls", "http://localhost:8000/missing.pls"},
                new String[] {"link", "gone"}, new String[] {"more", "none"}, new String[] {"playlist", "playlist"}).build();
        // The reachable link becomes two entries, the live stream and a file that keeps the link's
        // description more, and the missing link adds nothing, giving 2.
        assertEquals(2, list.size());
        assertEquals("http://localhost:8000/live", list.getUri(0));
        assertTrue(list.getItem(0).type.isLiveStream());
        assertEquals(AudioItem.TrackType.FILE, list.getItem(1).type);
        assertEquals("more", list.getItem(1).description);
    }

    @Test
    public void aSavedListLoadsBackAndAMissingOneIsNotFound() throws Exception {
        Context context = new AppHost().app;
        Playlist saved = playlist(3);
        saved.setCurrentIndex(1);
        // save writes the list with its current index under the given name; a new loader reads it
        // back and toPlaylist rebuilds a Playlist from it.
        new Playlist.PlaylistLoader(saved).save(context, "rules.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "rules.json");
        Playlist loaded = loader.toPlaylist(context);
        assertTrue(loaded.matches(saved));
        // The current index survives the round trip, not only the items.
        assertEquals(1, loaded.getCurrentIndex());
        try {
            // Loading a name never saved throws FileNotFoundException instead of returning an
            // empty list.
            new Playlist.PlaylistLoader().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            // reported as NOT_FOUND by the managers
        }
    }

    @Test
    public void theManagerReloadsASavedListOnlyWithinItsAgeLimit() throws Exception {
        AppHost host = new AppHost();
        new Playlist.PlaylistLoader(playlist(2)).save(host.app, "aged.json");
        final List<String> answers = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each answer as the action without its prefix plus the STATUS extra; a
                // successful load carries no status, which prints as null.
                answers.add(intent.getAction().substring(PREFIX.length()) + " " + intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS"));
            }
        }, filter);

        // The first load allows a saved file up to 60000 ms old, which a file written just before
        // meets, so the list loads.
        host.app.startService(Radio245832_PlaylistManager.createLoadIntent(host.app, "aged.json")
                .putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", 60000L));
        host.run();
        // Sleeping 5 ms makes the file older than the second request's 1 ms limit, so that load is
        // refused as STALE.
        Thread.sleep(5);
        host.app.startService(Radio245832_PlaylistManager.createLoadIntent(host.app, "aged.json")
                .putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        host.run();
        assertEquals("broadcast.PLAYLIST_LOADED null", answers.get(0));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", answers.get(1));
        // readStatus also reports STALE, matching the refused load's broadcast.
        assertEquals(PlaylistStatus.STALE, Radio245832_PlaylistManager.readStatus(host.app));
    }
}
