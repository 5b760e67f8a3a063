/*
 * Bridges the web page's audio requests to Android media players: JavaScript sends a JSON batch of
 * actions to sendBatch, or calls the methods directly, and each request goes either to one looping
 * background-music controller or to per-url effect players. Effects live in two maps, one keyed by
 * url and one by player, which loadSound fills together and stopEffect empties together. An effect
 * asked for before its player is ready is started later from onPrepared. onStop, onPause and
 * onDestroy set paused and release every player but keep musicUrl, so onStart and onResume can
 * start that music again.
 */
package com.telsaro.base.plugins;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlugin extends AndroidWebViewPlugin implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = "AudioPlugin";
    /**
     * Caps the number of distinct effect urls held at once; playEffect drops new urls once this
     * many are loaded.
     */
    private static final int POOL_SIZE = 10;
    private float musicVolume = 1f;
    private MusicMediaPlayer musicPlayer;
    private String musicUrl;
    /**
     * Read by playEffect and sendBatch to ignore requests while the activity is stopped, paused or
     * destroyed.
     */
    private volatile boolean paused = false;

    /**
     * Both maps point at the same SoundInfo objects; callbacks look an entry up by player, and
     * JavaScript requests look it up by url.
     */
    private ConcurrentHashMap<String, SoundInfo> urlSounds = new ConcurrentHashMap<>();
    private ConcurrentHashMap<MediaPlayer, SoundInfo> playerSounds = new ConcurrentHashMap<>();

    public AudioPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    @JavascriptInterface
    public synchronized void sendBatch(String batch) throws JSONException {
        // Purging runs before the paused check, so finished effects are cleaned up even while
        // paused.
        clearFinishedSounds();
        if (paused) {
            return;
        }
        JSONArray actions = new JSONArray(batch);
        for (int i = 0; i < actions.length(); i++) {
            JSONObject info = actions.getJSONObject(i);
            // A missing "action" key makes getString throw JSONException, so the rest of the batch
            // does not run.
            String action = info.getString("action");
            // A missing url becomes "" and a missing volume becomes 1; only the action that needs
            // each value reads it.
            String url = info.has("url") ? info.getString("url") : "";
            float volume = info.has("volume") ? (float) info.getDouble("volume") : 1f;

            int type = -1;
            // An unrecognised action leaves type at -1, and the second switch skips it.
            switch (action) {
                case "setMusicVolume": type = 0; break;
                case "playMusic": type = 1; break;
                case "stopMusic": type = 2; break;
                case "playEffect": type = 3; break;
                case "stopEffect": type = 4; break;
            }

            switch (type) {
                case 0: setMusicVolume(volume); break;
                case 1: playMusic(url); break;
                case 2: stopMusic(); break;
                case 3: playEffect(url); break;
                case 4: stopEffect(url); break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only effect players from loadSound are in playerSounds; music players have their own
        // listener, so other players are ignored here.
        SoundInfo soundInfo = playerSounds.get(mp);
        if (soundInfo != null) {
            Log.d(TAG, "onPrepared sound - " + soundInfo.url);
            soundInfo.loading = false;
            // Calling playEffect again after loading is cleared is what starts an effect that was
            // requested before it was ready.
            playEffect(soundInfo.url);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        SoundInfo soundInfo = playerSounds.get(mp);
        if (soundInfo != null) {
            // A completed effect is only marked; clearFinishedSounds releases it on the next
            // batch.
            soundInfo.stopped = true;
        }
    }

    @JavascriptInterface
    synchronized public void setMusicVolume(float newVolume) {
        Log.d(TAG, "setMusicVolume - " + newVolume);
        musicVolume = newVolume;
        if (musicPlayer != null) {
            // The value is also stored in musicVolume, so a player created later by playMusic
            // starts at this level.
            musicPlayer.setVolume(newVolume);
        }
    }

    @JavascriptInterface
    synchronized public void playMusic(String url) {
        // Stopping first clears musicUrl, so if the asset can't be opened the music stays stopped
        // and resume will not retry it.
        stopMusic();

        Log.d(TAG, "playMusic - " + url);

        AssetFileDescriptor afd = activity.openAssetFile(url);
        if (afd == null) {
            return;
        }

        musicUrl = url;

        if (musicPlayer != null) {
            musicPlayer.release();
        }

        musicPlayer = new MusicMediaPlayer(musicUrl, afd);
        // The volume is set before start because the players created in start take their initial
        // volume from this value.
        musicPlayer.setVolume(musicVolume);
        musicPlayer.start();
    }

    @JavascriptInterface
    synchronized public void stopMusic() {
        Log.d(TAG, "stopMusic");

        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        musicUrl = null;
    }

    /**
     * Returns the existing entry for a url, or opens the asset and registers a new player marked
     * loading; returns null if the asset can't be opened.
     */
    synchronized private SoundInfo loadSound(String url) {
        SoundInfo soundInfo = urlSounds.get(url);

        if (soundInfo == null) {
            AssetFileDescriptor afd = activity.openAssetFile(url);
            if (afd == null) {
                return null;
            }
            MediaPlayer player = createMediaPlayer();
            Utils.preparePlayer(player, afd);
            player.setVolume(1.0f, 1.0f);

            Log.d(TAG, "load url - " + url);

            soundInfo = new SoundInfo();
            soundInfo.url = url;
            soundInfo.loading = true;
            soundInfo.player = player;
            urlSounds.put(url, soundInfo);
            playerSounds.put(player, soundInfo);
        }

        return soundInfo;
    }

    @JavascriptInterface
    synchronized public void playEffect(String url) {
        // Once POOL_SIZE urls are loaded, a url not yet in the pool is ignored until something is
        // purged; the pooled ones still play.
        if (paused || (urlSounds.size() >= POOL_SIZE && !urlSounds.containsKey(url))) {
            return;
        }
        SoundInfo soundInfo = loadSound(url);
        if (soundInfo != null && !soundInfo.loading) {
            // Seeking to 0 makes a repeated request restart an effect that is already playing
            // instead of being ignored.
            soundInfo.player.seekTo(0);
            soundInfo.player.setVolume(1.0f, 1.0f);
            soundInfo.player.start();
            soundInfo.stopped = false;
        }
    }

    @JavascriptInterface
    synchronized public void stopEffect(String url) {
        // An unknown url leaves soundInfo null, and the call does nothing.
        SoundInfo soundInfo = urlSounds.get(url);
        urlSounds.remove(url);

        if (soundInfo != null && !soundInfo.stopped) {
            soundInfo.player.pause();
            soundInfo.stopped = true;
        }

        if (soundInfo != null && soundInfo.player != null) {
            soundInfo.player.reset();
            soundInfo.player.release();
            soundInfo.released = true;
            soundInfo.player.setOnPreparedListener(null);
            soundInfo.player.setOnCompletionListener(null);
            // Removing the player means any later callback for it finds no entry and is ignored.
            playerSounds.remove(soundInfo.player);
        }
    }

    synchronized private void release() {
        // Keys are copied first because stopEffect removes entries from urlSounds during the loop.
        ArrayList<String> urls = new ArrayList<>(urlSounds.keySet());
        for (String url: urls) {
            stopEffect(url);
        }

        playerSounds = new ConcurrentHashMap<>();
        urlSounds = new ConcurrentHashMap<>();

        // musicUrl is left set here, unlike stopMusic, so resume can start the same track again.
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    synchronized private void resume() {
        if (musicUrl != null) {
            playMusic(musicUrl);
        }
    }

    synchronized public void onStop() {
        paused = true;
        release();
        Log.d(TAG, "onStop");
    }

    synchronized public void onStart() {
        paused = false;
        resume();
        Log.d(TAG, "onStart");
    }

    synchronized public void onPause() {
        paused = true;
        release();
        Log.d(TAG, "onPause");
    }

    synchronized public void onResume() {
        paused = false;
        resume();
        Log.d(TAG, "onResume");
    }

    synchronized public void onDestroy() {
        paused = true;
        release();
        Log.d(TAG, "onDestroy");
    }

    private MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build());
        // Both listeners point back at this plugin, which finds the sound through playerSounds.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        return player;
    }

    private void clearFinishedSounds() {
        ArrayList<String> urls = new ArrayList<>(urlSounds.keySet());
        for (String url: urls) {
            SoundInfo soundInfo = urlSounds.get(url);
            if (soundInfo == null || soundInfo.isFinished()) {
                stopEffect(url);
            }
        }
    }

    private class SoundInfo {
        MediaPlayer player;
        String url;
        boolean loading;
        boolean stopped;
        boolean released;
        Date createTime = new Date();

        boolean isFinished() {
            // Elapsed time counts from when the entry was created, not from its latest play, and
            // any entry at least 10000 ms old counts as finished.
            long elapsed = new Date().getTime() - createTime.getTime();
            if (stopped || released || elapsed >= 10000) {
                return true;
            }
            if (player == null && elapsed > 1000) {
                return true;
            }
            int duration = 0;
            try {
                duration = player.getDuration();
            } catch (Throwable e) {
                Log.d(TAG, "SoundInfo.isFinished duration error", e);
            }
            // One second of slack is added to the track length; for example, an 800 ms effect is
            // finished once more than 1800 ms have passed, and if getDuration throws, duration
            // stays 0 and the limit is 1000 ms.
            duration += 1000;
            return elapsed > duration;
        }
    }
}
