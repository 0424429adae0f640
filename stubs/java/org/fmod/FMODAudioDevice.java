package org.fmod;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Stand-in for FMOD's Java audio device (libfmodex's output). It opens a track on the music stream
 * and feeds it silence on its own thread, where FMOD would feed the engine's mix, until stop().
 */
public class FMODAudioDevice implements Runnable {
  private static final int SAMPLE_RATE = 44100;

  private AudioTrack mTrack;
  private Thread mThread;
  private volatile boolean mRunning;

  public synchronized void start() {
    if (mThread != null) {
      return;
    }
    int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
    mTrack.play();
    mRunning = true;
    mThread = new Thread(this, "FMODAudioDevice");
    mThread.start();
  }

  public synchronized void stop() {
    if (mThread == null) {
      return;
    }
    mRunning = false;
    try {
      mThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    mThread = null;
    mTrack.stop();
    mTrack.release();
    mTrack = null;
  }

  @Override
  public void run() {
    // 20 ms of stereo silence a buffer; the wait stands for the time the track takes to play it.
    short[] silence = new short[SAMPLE_RATE / 50 * 2];
    while (mRunning) {
      mTrack.write(silence, 0, silence.length);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
