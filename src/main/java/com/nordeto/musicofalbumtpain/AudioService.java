/*
 * Plays the uri of an ACTION_PLAY intent with MediaPlayer as a started service. A new request
 * replaces the track that is already playing. The service stops itself when a track ends or can't
 * be opened. The notification's title comes from a static field that the two hooks set, so it can
 * be set before the service exists.
 */
package com.nordeto.musicofalbumtpain;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time in the foreground. The notification is titled with the playlist that
 * a playlist manager last loaded or expanded, and shows the track's title.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.nordeto.musicofalbumtpain.AudioService.action.PLAY";
    static final String EXTRA_TITLE = "com.nordeto.musicofalbumtpain.extra.TITLE";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The field is static and volatile because the hooks may write it from any thread, while play
     * reads it on the main thread.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent);
        }
        // Not sticky: if the process is killed, the track is not restarted.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // The old player is released first, so a second ACTION_PLAY replaces the current track
        // rather than playing over it.
        release();
        // The field is read once into a local, so a hook that swaps the playlist meanwhile can't
        // change the title halfway through the build.
        Playlist current = playlist;
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(current != null ? current.title : getString(R.string.app_name))
                .setContentText(intent.getStringExtra(EXTRA_TITLE))
                .setOngoing(true)
                .build());
        player = new MediaPlayer();
        // Playback starts only when the asynchronous preparation finishes, and completion stops
        // the whole service.
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener((mp) -> stop());
        try {
            player.setDataSource(this, intent.getData());
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A data source that can't be opened ends the service at once, as if the track had
            // finished.
            stop();
        }
    }

    private void stop() {
        release();
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
