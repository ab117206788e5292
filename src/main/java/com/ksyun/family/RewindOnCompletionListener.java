/*
 * Completion listener that seeks the finished MediaPlayer back to the start so it can be played
 * again; it does not restart playback.
 */
package com.ksyun.family;

import android.media.MediaPlayer;

class RewindOnCompletionListener implements MediaPlayer.OnCompletionListener {
    final FamilyInitActivity activity;

    RewindOnCompletionListener(FamilyInitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.seekTo(0);
    }
}
