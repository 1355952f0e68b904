/*
 * Plays the audio track embedded in a PAG animation through one Android MediaPlayer held in a
 * field. processAudioFromPAGFile copies the composition's audio bytes into an in-memory data
 * source and prepares a new player, releasing the previous one first. A second preparation path
 * writes the audio to an .m4a file beside the .pag file on a worker thread and prepares from that
 * path only if the write finished within 500 ms. The playback and query methods forward to
 * whichever player is current and do nothing, or return -1, when there is none. release drops the
 * player so the next prepare starts fresh.
 */
package com.example.flutter_pag_plugin;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import org.libpag.PAGComposition;
import org.libpag.PAGFile;

public class STPAGAudioPlayer {
    /**
     * Null before any successful prepare, after a failed prepare and after release; each
     * forwarding method copies it into a local so the null check and the call use the same
     * reference.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Written by the worker thread in prepareAudioFile and read by the calling thread after its
     * wait, hence volatile.
     */
    private volatile boolean prepareFinish = false;
    private volatile boolean prepareFileSuccess = false;

    /**
     * Returns false without touching any existing player when the composition is null or has no
     * audio (a null buffer or a limit of 0).
     */
    public boolean processAudioFromPAGFile(PAGComposition pagComposition) {
        if (pagComposition != null && pagComposition.audioBytes() != null && pagComposition.audioBytes().limit() > 0) {
            return prepareAudioMediaDataSource(pagComposition.audioBytes());
        }
        return false;
    }

    private boolean prepareAudioMediaDataSource(ByteBuffer audioBuffer) {
        boolean prepareSuccess = false;
        try {
            // Copies from the buffer's current position up to its limit, advancing that buffer's
            // position.
            byte[] audioBytes = new byte[audioBuffer.remaining()];
            audioBuffer.get(audioBytes);
            final ByteArrayMediaDataSource byteBasedMediaDataSource = new ByteArrayMediaDataSource(audioBytes);

            try {
                // The old player is released before the new one is made, so at most one
                // MediaPlayer is held from this path.
                release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(byteBasedMediaDataSource);
                mediaPlayer.setLooping(false);
                // prepare() is synchronous: it blocks until the source is ready or throws, and on
                // a throw the catch releases the player, clears the field and false is returned.
                mediaPlayer.prepare();
                prepareSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prepareSuccess;
    }

    private synchronized boolean prepareAudioFile(PAGFile pagFile) {
        boolean prepareSuccess = false;
        long prepareStartTime = System.currentTimeMillis();
        // Every ".pag" in the path becomes ".m4a", e.g. /data/anim.pag gives /data/anim.m4a.
        final String audioPath = pagFile.path().replace(".pag", ".m4a");
        // Used only as a monitor for wait/notify below; its lock methods are never called.
        final ReentrantLock threadLock = new ReentrantLock();
        prepareFinish = false;
        prepareFileSuccess = false;

        // Write the embedded audio next to the .pag file on a worker thread, waiting at most 500 ms for it
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File audioFile = new File(audioPath);
                    // A file already at the path counts as success without its contents being
                    // checked.
                    if (!audioFile.exists()) {
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(audioPath);
                            byte[] audioBytes = new byte[pagFile.audioBytes().capacity()];
                            pagFile.audioBytes().get(audioBytes);
                            fileOutputStream.write(audioBytes);
                            prepareFileSuccess = true;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        } finally {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        }
                    } else {
                        prepareFileSuccess = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        File audioFile = new File(audioPath);
                        audioFile.delete();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // Setting the flag and notifying under the same monitor the caller waits on means
                // the caller either sees true before waiting or is woken.
                synchronized (threadLock) {
                    prepareFinish = true;
                    threadLock.notify();
                }
            }
        }).start();
        synchronized (threadLock) {
            // The flag is checked inside the monitor so no wait happens if the worker already
            // finished; the wait is capped at 500 ms and an interrupt ends it early.
            if (!prepareFinish) {
                try {
                    threadLock.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Elapsed time is measured instead of trusting the wait: if the worker finishes after,
        // say, 620 ms, costTime exceeds 500 and no player is built even when the write succeeded.
        long costTime = System.currentTimeMillis() - prepareStartTime;
        if (costTime <= 500 && prepareFileSuccess) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                prepareSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        return prepareSuccess;
    }

    public void setErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.setOnErrorListener(onErrorListener);
        }
    }

    public void start() {
        Log.e("STPAGAudioPlayer", "----->start");
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        Log.e("STPAGAudioPlayer", "----->pause");
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void seek(int timeMS) {
        Log.e("STPAGAudioPlayer", "----->seek");
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(timeMS);
        }
    }

    public void stop() {
        Log.e("STPAGAudioPlayer", "----->stop");
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    public void setLooping(boolean looping) {
        Log.e("STPAGAudioPlayer", "----->setLooping");
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    /**
     * The player's duration in milliseconds, or -1 when there is no player.
     */
    public int duration() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    public int playPosition() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Errors from release are swallowed and the field is cleared regardless, so a second call, or
     * a call with no player, does nothing.
     */
    public void release() {
        Log.e("STPAGAudioPlayer", "----->release");
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
            }
            this.mediaPlayer = null;
        }
    }
}
