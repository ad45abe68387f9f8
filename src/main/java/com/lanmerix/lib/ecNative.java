package com.lanmerix.lib;

import android.content.Intent;
import android.net.Uri;

import com.lanmerix.android.ew6.EW6Activity;

/**
 * Static helpers the native engine calls: background music, HTTP requests and web pages.
 */
public class ecNative {
    private static ecMusic mMusic;

    /**
     * ecMusic is a Handler, so it is made on the main thread when the activity starts.
     */
    public static void InitMusic() {
        // Only the first call creates the player, so a recreated activity reuses the existing one.
        if (mMusic == null) {
            mMusic = new ecMusic();
        }
    }

    public static void preloadBackgroundMusic(String path) {
        // Every music call below needs InitMusic to have run first; before that, mMusic is null.
        mMusic.preloadBackgroundMusic(path);
    }

    public static void playBackgroundMusic(boolean loop) {
        mMusic.playBackgroundMusic(loop);
    }

    public static void stopBackgroundMusic() {
        mMusic.stopBackgroundMusic();
    }

    public static void pauseBackgroundMusic() {
        mMusic.pauseBackgroundMusic();
    }

    public static void resumeBackgroundMusic() {
        mMusic.resumeBackgroundMusic();
    }

    public static void end() {
        mMusic.end();
    }

    public static float getBackgroundVolume() {
        return mMusic.getBackgroundVolume();
    }

    public static void setBackgroundVolume(float volume) {
        mMusic.setBackgroundVolume(volume);
    }

    public static void LoadSubtitle() {
        mMusic.LoadSubtitle();
    }

    public static void onEnterBackground() {
        mMusic.onEnterBackground();
    }

    public static void onEnterForeground() {
        mMusic.onEnterForeground();
    }

    /**
     * Runs one GET or POST on its own thread and waits for it; gives the body of a 200 reply, or
     * null.
     */
    public static String NetworkRequest(boolean isPost, String link, String data) {
        NetworkRunnable request = new NetworkRunnable();
        request.SetParam(isPost, link, data);
        // Android forbids network calls on the main thread, so the request runs on a thread of its
        // own even though the caller waits for it.
        Thread t = new Thread(request);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (request.GetStatus()) {
            // The body is decoded with the platform's default charset.
            return new String(request.GetContent());
        }
        return null;
    }

    public static void showWebsite(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        EW6Activity.GetActivity().startActivity(intent);
    }
}
