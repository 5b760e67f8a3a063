/*
 * Loops one music asset by alternating two MediaPlayers that read the same file descriptor. Both
 * start preparing in start; the first to report prepared becomes currentPlayer and plays, and the
 * second is queued behind it with setNextMediaPlayer. When a player completes, its queued player
 * becomes current, and the finished one is reset and prepared again, so it returns through
 * onPrepared to be queued behind the new current one. currentPlayer, released and the players map
 * are shared with these callbacks, which log and record any exception they throw.
 */
package com.telsaro.base.plugins;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MusicMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    public static final String TAG = "MusicMediaPlayer";

    /**
     * Counts completions for the log only.
     */
    private int loopCounter = 0;
    private AssetFileDescriptor afd;
    private String musicUrl;
    private volatile boolean released = false;
    private float musicVolume = 1f;

    private ConcurrentHashMap<MediaPlayer, MusicInfo> players = new ConcurrentHashMap<>();
    private volatile MediaPlayer currentPlayer;

    public MusicMediaPlayer(String musicUrl, AssetFileDescriptor afd) {
        this.musicUrl = musicUrl;
        this.afd = afd;
    }

    // Two players take turns so the track loops without a gap.
    synchronized public void start() {
        createMediaPlayer();
        createMediaPlayer();
    }

    synchronized public void release() {
        Log.d(TAG, musicUrl + " - release");
        for (Map.Entry<MediaPlayer, MusicInfo> playerInfo: players.entrySet()) {
            MediaPlayer player = playerInfo.getKey();
            // A player still preparing is skipped here; because released is now true,
            // onPreparedInt releases it when its preparation finishes.
            if (!playerInfo.getValue().preparing) {
                player.reset();
                player.release();
            }
        }
        released = true;
        currentPlayer = null;
    }

    synchronized public void setVolume(float newVolume) {
        musicVolume = newVolume;
        if (currentPlayer != null) {
            // Only the playing player is changed; the others receive musicVolume when they become
            // current.
            currentPlayer.setVolume(musicVolume, musicVolume);
        }
    }

    synchronized private void onPreparedInt(MediaPlayer mp) {
        MusicInfo musicInfo = players.get(mp);
        musicInfo.preparing = false;
        Log.d(TAG, "onPrepared " + musicInfo.id + " music - " + musicUrl);

        if (released) {
            Log.d(TAG, "onPrepared " + musicInfo.id + " - release ");
            mp.reset();
            mp.release();
            return;
        }

        // No player is current at the start, or after a completion that had nothing queued; either
        // way the first player to finish preparing starts playback.
        if (currentPlayer == null) {
            Log.d(TAG, "onPrepared " + musicInfo.id + " start music - " + musicUrl);
            currentPlayer = mp;
            currentPlayer.setVolume(musicVolume, musicVolume);
            currentPlayer.start();
            currentPlayer.setNextMediaPlayer(null);
            musicInfo.nextPlayer = null;
            musicInfo.playing = true;

        } else if (currentPlayer == mp) {
            // If the playing player reports prepared a second time, it loops itself instead of
            // depending on the alternation.
            if (musicInfo.playing) {
                Log.d(TAG, "onPrepared " + musicInfo.id + " - double onPrepared use single looped player");
                currentPlayer.setLooping(true);
            }
        } else {
            Log.d(TAG, "onPrepared " + musicInfo.id + " - setNextMediaPlayer");
            currentPlayer.setNextMediaPlayer(mp);
            // Recording the queued player lets onCompletionInt know which player takes over.
            players.get(currentPlayer).nextPlayer = mp;
        }
    }

    synchronized private void onCompletionInt(MediaPlayer mp) {
        MusicInfo musicInfo = players.get(mp);
        musicInfo.playing = false;

        loopCounter++;
        Log.d(TAG, " onCompletion - " + musicInfo.id + " loop - " + loopCounter);

        if (released) {
            Log.d(TAG, " onCompletion - " + musicInfo.id  + " released");
            return;
        }

        // If nothing was queued, currentPlayer becomes null and the next onPrepared restarts the
        // music through the first branch.
        currentPlayer = musicInfo.nextPlayer;
        if (currentPlayer != null) {
            currentPlayer.setVolume(musicVolume, musicVolume);
            // The new current player's queue is cleared because the player it could point to is
            // being reset below; onPreparedInt queues it again once it is ready.
            currentPlayer.setNextMediaPlayer(null);
            MusicInfo currentInfo = players.get(currentPlayer);
            if (currentInfo != null) {
                currentInfo.playing = true;
            }
        }

        // Marked preparing so that a release before preparation ends leaves this player to
        // onPreparedInt.
        musicInfo.preparing = true;
        musicInfo.nextPlayer = null;
        mp.reset();
        Utils.preparePlayer(mp, afd);
    }

    @Override
    synchronized public void onPrepared(MediaPlayer mp) {
        try {
            onPreparedInt(mp);
        } catch (Throwable throwable) {
            Log.e(TAG, "Error onPrepared", throwable);
            BaseAppActivity.getInstance().recordException(throwable);
        }
    }

    @Override
    synchronized public void onCompletion(MediaPlayer mp) {
        try {
            onCompletionInt(mp);
        } catch (Throwable throwable) {
            Log.e(TAG, "Error onCompletion", throwable);
            BaseAppActivity.getInstance().recordException(throwable);
        }
    }

    private MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build());
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setVolume(musicVolume, musicVolume);
        MusicInfo musicInfo = new MusicInfo();
        musicInfo.preparing = true;
        // Ids come from the map size, so the two players created by start get 0 and 1.
        musicInfo.id = players.size();
        players.put(player, musicInfo);

        Utils.preparePlayer(player, afd);

        return player;
    }

    private class MusicInfo {
        boolean preparing = false;
        boolean playing = false;
        MediaPlayer nextPlayer;
        int id;
    }
}
