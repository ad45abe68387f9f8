package com.lanmerix.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanmerix.android.ew6.EW6Activity;
import com.lanmerix.android.ew6.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ecMusic Class<br>
 * Play background music<br>
 *
 * It's only supported audio files which exist in assets directory in APK (absolute path doesn't start with '/'). It doesn't supported files not in assets.<br>
 */
class ecMusic extends Handler{

    private static final String TAG = "ecMusic";
    /**
     * Background music volume
     */
    private float mLeftVolume;
    private float mRightVolume;

    /**
     * At most one player exists at a time; it is null before preload, after a failed load and
     * after end().
     */
    private MediaPlayer mBackgroundMediaPlayer;

    private boolean mIsPaused;

    /**
     * True once the player has been prepared and not stopped since, so it must be stopped before
     * it can be prepared again.
     */
    private boolean mIsPrepared;

    /**
     * Set while the music is paused through pauseBackgroundMusic, so onEnterForeground does not
     * resume it.
     */
    private boolean mManualPaused = false;

    private String mCurrentPath;
    ecMusic(){
        initData();
    }

    void preloadBackgroundMusic(String path) {
        // Reloads only when the path changes, so preloading the same path twice keeps the existing
        // player and its state.
        if (mCurrentPath == null || !mCurrentPath.equals(path)) {
            // preload new background music

            if(mBackgroundMediaPlayer != null) {
                // Releases the old player before replacing it so its native resources are freed.
                mBackgroundMediaPlayer.release();
            }

            // May leave the player null when the asset cannot be opened, yet mCurrentPath is still
            // updated, so a later preload of the same path will not retry.
            mBackgroundMediaPlayer = createMediaPlayerFromAssets(path);
            mCurrentPath = path;
            mIsPrepared = false;
        }
    }

    void playBackgroundMusic(boolean loop){

        if (mBackgroundMediaPlayer == null) {
            ecLogUtil.ecLogError(TAG, "playBackgroundMusic: background media player is null");
            return;
        }
        mBackgroundMediaPlayer.setLooping(loop);

        try{
            mBackgroundMediaPlayer
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Start happens only after asynchronous preparation completes, which
                            // is why it sits in the prepared callback and not after prepareAsync.
                            mIsPrepared = true;
                            mBackgroundMediaPlayer.seekTo(0);
                            mBackgroundMediaPlayer.start();
                        }
                    });

            // prepareAsync throws when the player is not in an initialized or stopped state, so a
            // player that played before is stopped first; any other error is caught and logged
            // below instead of propagating.
            if (mIsPrepared) {
                stopBackgroundMusic();
            }
            mBackgroundMediaPlayer.prepareAsync();
            mIsPaused = false;
            mManualPaused = false;
        }
        catch(Exception err)
        {
            ecLogUtil.ecLogError(TAG, "playBackgroundMusic: error state");
        }
    }

    void stopBackgroundMusic() {

        if (mBackgroundMediaPlayer != null) {
            // After stop the player must be prepared again, which playBackgroundMusic does through
            // prepareAsync.
            mBackgroundMediaPlayer.stop();
            mIsPaused = false;
            mIsPrepared = false;
        }
    }

    void pauseBackgroundMusic() {

        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.pause();
            mIsPaused = true;
            mManualPaused = true;
        }
    }

    void resumeBackgroundMusic() {

        if (mBackgroundMediaPlayer != null && mIsPaused) {
            mBackgroundMediaPlayer.start();
            mIsPaused = false;
            mManualPaused = false;
        }
    }

    public void end() {
        if(mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.release();
        }

        initData();
    }

    float getBackgroundVolume() {
        if (mBackgroundMediaPlayer != null) {
            // Both channels are always set to the same value, so the average is just that value,
            // e.g. 0.5 and 0.5 give 0.5. Returns 0 while no player exists, even if a volume was
            // set.
            return (mLeftVolume + mRightVolume) / 2;
        }
        return 0;
    }

    void setBackgroundVolume(float volume) {
        // Clamps to the 0..1 range MediaPlayer expects, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0.
        if(volume < 0.0f)
            volume = 0.0f;
        if(volume > 1.0f)
            volume = 1.0f;

        // Stored even without a player so a player created later starts at this volume.
        mLeftVolume = mRightVolume = volume;

        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Resets to the defaults: half volume, no player and no path.
     */
    private void initData() {
        mLeftVolume = 0.5f;
        mRightVolume = 0.5f;
        mBackgroundMediaPlayer = null;
        mIsPaused = false;
        mIsPrepared = false;
        mCurrentPath = null;
    }

    private MediaPlayer createMediaPlayerFromAssets(String path) {
        MediaPlayer mediaPlayer = null;
        Context mContext = EW6Activity.GetContext();
        // The path is relative to the APK assets folder; files elsewhere cannot be opened here. The
        // descriptor is closed after use; the player keeps its own copy.
        try (AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd(path)) {
            mediaPlayer = new MediaPlayer();
            // Uses offset and length because the asset may sit inside the APK file rather than as
            // a standalone file.
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            mediaPlayer.setVolume(mLeftVolume,mRightVolume);
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    /**
     * Get subtitle file, copying it from res/raw if it is not extracted yet
     *
     * @return The absolute path of the subtitle file, or an empty string on failure.
     */

    private String getSubtitleFile(int resId) {
        String fileName = "";
        Context mContext = EW6Activity.GetContext();
        Resources res = mContext.getResources();
        String resName = res.getResourceEntryName(resId);
        // The extracted copy lives in app private storage under the resource entry name and is
        // reused on later calls.
        File extractFile = mContext.getFileStreamPath(resName);
        if (extractFile.exists()) {
            ecLogUtil.ecLogDebug(TAG, "Subtitle already exists");
            fileName = extractFile.getAbsolutePath();
            return fileName;
        }
        ecLogUtil.ecLogDebug(TAG, "Subtitle does not exists, copy it from res/raw");
        Resources resources = mContext.getResources();
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = resources.openRawResource(resId);
            // Overwrites rather than appends, so a partial copy left by an earlier failure is
            // replaced.
            fos = new FileOutputStream(extractFile, false);
            copyFile(is, fos);
            fileName = extractFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            fileName = "";
        } finally {
            closeStreams(is, fos);
        }

        return fileName;
    }

    /*
     * Copy the file from InputStream to OutputStream
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 at end of stream; only the bytes actually read are written, so the last
        // short chunk is not padded.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void closeStreams(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable c : closeables) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        // Returns -1 when no track of the given type exists.
        int index = -1;
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() == mediaTrackType) {
                return i;
            }
        }
        return index;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Message code 0 is the only one handled; it attaches the subtitle track on this
            // handler's thread.
            case 0:
            AddTimedTextSource();
                break;
            default:
                break;
        }
    }
    protected void LoadSubtitle() {
        Message msg = new Message();
        msg.obj = 0;
        msg.what = 0;
        sendMessage(msg);
    }

    private void AddTimedTextSource() {
        try {
            // Assumes a player already exists; a null player raises an exception that the catch
            // below only prints.
            mBackgroundMediaPlayer.addTimedTextSource(getSubtitleFile(R.raw.sub),
                    MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            MediaPlayer.TrackInfo[] trackInfo = mBackgroundMediaPlayer
                    .getTrackInfo();
            if (null != trackInfo && trackInfo.length > 0) {
                for (int i = 0; i < trackInfo.length; ++i) {
                    MediaPlayer.TrackInfo info = trackInfo[i];
                    // Audio tracks are skipped so only timed text tracks get selected.
                    if (info.getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                            {
                        if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
                                    {
                            mBackgroundMediaPlayer.selectTrack(i);
                        }

                    }
                }
            }

            mBackgroundMediaPlayer
                    .setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                        @Override
                        public void onTimedText(MediaPlayer mp, TimedText data) {
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onEnterBackground() {
        try {
            if(mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
                mBackgroundMediaPlayer.pause();
                mIsPaused = true;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "onEnterBackground, IllegalStateException was triggered!");
        }
    }

    /**
     * Call when the activity will enter foreground
     */
    void onEnterForeground() {
        try {
            // Resumes only when this class itself paused the player, so music that was stopped,
            // paused by the user or never started stays silent.
            if (!mManualPaused && mBackgroundMediaPlayer != null && mIsPaused) {
                mBackgroundMediaPlayer.start();
                mIsPaused = false;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "onEnterForeground, IllegalStateException was triggered!");
        }
    }
}
