package com.mirozo.player;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's speaker, registered in robolectric.properties: Robolectric's AudioTrack
 * counts audio as played the moment it is written, so a film would end at once; this one plays it
 * at its real rate from play() on.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    @RealObject AudioTrack track;
    /**
     * Pausing does not halt this clock, unlike a real AudioTrack.
     */
    long started;

    @Implementation
    @Override
    protected void play() { super.play(); if (started == 0) started = System.nanoTime(); }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long played = started == 0 ? 0 : (System.nanoTime() - started) / 1000 * track.getSampleRate() / 1_000_000;
        return (int) Math.min(super.getPlaybackHeadPosition(), played);
    }
}
