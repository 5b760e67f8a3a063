/*
 * Plays batches through the page's AudioPlugin and checks the media players it makes through
 * ShadowMediaPlayer. shipAudio registers every audio asset before each test and collects each
 * player as it is made; of, count and all then find players by asset and state, where STARTED
 * means playing and END means released.
 */
package com.telsaro.adventure;

import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;

import com.telsaro.base.plugins.AudioPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class AudioTest extends AppTest {

    private static final String MUSIC = "audio/music.mp3";
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void shipAudio() throws Exception {
        // Players are kept in the order made, released ones included.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String name : activity.getAssets().list("audio")) {
            // Music assets last 60 seconds and the others 5 seconds, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getAssets().openFd("audio/" + name)),
                    new ShadowMediaPlayer.MediaInfo(name.startsWith("music") ? 60000 : 5000, 0));
        }
    }

    /** The page's batch, written with ' for ". */
    private void batch(String json) throws Exception {
        // The quote swap turns the test's notation into JSON, and idle lets the plugin's posted
        // work run.
        this.<AudioPlugin>plugin("AudioPlugin").sendBatch(json.replace('\'', '"'));
        idle();
    }

    /** The players made for an asset. */
    private List<ShadowMediaPlayer> of(String asset) throws Exception {
        // Players are matched by the asset's file descriptor source, so each asset is checked
        // alone.
        DataSource source = DataSource.toDataSource(activity.getAssets().openFd(asset));
        return players.stream().map(p -> (ShadowMediaPlayer) Shadow.extract(p))
                .filter(s -> source.equals(s.getDataSource())).collect(Collectors.toList());
    }

    private long count(String asset, State state) throws Exception {
        return of(asset).stream().filter(s -> s.getState() == state).count();
    }

    /** How many of all players made are in the state. */
    private long all(State state) {
        return players.stream().filter(p -> ((ShadowMediaPlayer) Shadow.extract(p)).getState() == state).count();
    }

    @Test
    public void batchPlaysMusicAndEffectsInOrder() throws Exception {
        batch("[{'action':'playMusic','url':'audio/music.mp3'}, {'action':'setMusicVolume','volume':0.5},"
                + "{'action':'playEffect','url':'audio/effect1.mp3'}, {'action':'stopEffect','url':'audio/effect1.mp3'},"
                + "{'action':'playEffect','url':'audio/effect0.mp3'}]");
        // effect1, stopped right after playing, is released; effect0 plays and the music plays at
        // half volume, so exactly two players are playing.
        assertEquals(1, count(MUSIC, State.STARTED));
        ShadowMediaPlayer music = of(MUSIC).stream().filter(s -> s.getState() == State.STARTED).findFirst().get();
        assertEquals(0.5f, music.getLeftVolume(), 0.001f);
        assertEquals(1, count("audio/effect0.mp3", State.STARTED));
        assertEquals(1, count("audio/effect1.mp3", State.END));
        assertEquals(2, all(State.STARTED));

        batch("[{'action':'stopMusic'}, {'action':'stopEffect','url':'audio/effect0.mp3'}]");
        assertEquals(0, all(State.STARTED));
        assertEquals(1, count("audio/effect0.mp3", State.END));
    }

    @Test
    public void unknownActionsAndMissingAssetsPlayNothing() throws Exception {
        // An unknown action and missing assets create no player at all.
        batch("[{'action':'playSound','url':'audio/effect0.mp3'}, {'action':'playMusic','url':'audio/none.mp3'},"
                + "{'action':'playEffect','url':'audio/none.mp3'}]");
        assertEquals(0, players.size());
    }

    @Test
    public void effectsBeyondThePoolAreDropped() throws Exception {
        StringBuilder json = new StringBuilder("[");
        // Eleven effects, effect0 to effect10: the first ten play and the eleventh gets no player,
        // so the pool holds ten.
        for (int i = 0; i <= 10; i++) {
            json.append(i == 0 ? "" : ",").append("{'action':'playEffect','url':'audio/effect").append(i).append(".mp3'}");
        }
        batch(json.append("]").toString());
        for (int i = 0; i < 10; i++) {
            assertEquals("effect" + i, 1, count("audio/effect" + i + ".mp3", State.STARTED));
        }
        assertEquals(0, of("audio/effect10.mp3").size());

        // finished effects leave the pool, so the next batch can load a new one
        idleFor(5000);
        // Five seconds is each effect's full length, so all ten have finished and are released,
        // the 10 in END below.
        batch("[{'action':'playEffect','url':'audio/effect10.mp3'}]");
        assertEquals(1, count("audio/effect10.mp3", State.STARTED));
        assertEquals(10, all(State.END));
    }

    @Test
    public void pauseAndStopReleaseThePlayersAndResumeRestartsTheMusic() throws Exception {
        batch("[{'action':'playMusic','url':'audio/music.mp3'}, {'action':'playEffect','url':'audio/effect0.mp3'}]");
        assertEquals(2, all(State.STARTED));

        controller.pause();
        idle();
        // Pausing releases every player made; resuming makes a new music player and starts it,
        // while the effect is not replayed.
        assertEquals(players.size(), all(State.END));
        controller.resume();
        idle();
        assertEquals(1, count(MUSIC, State.STARTED));
        assertEquals(1, all(State.STARTED));

        // Stopping after the pause, then starting again, ends in the same state.
        controller.pause().stop();
        idle();
        assertEquals(players.size(), all(State.END));
        controller.start().resume();
        idle();
        assertEquals(1, count(MUSIC, State.STARTED));
        assertEquals(1, all(State.STARTED));
    }
}
