package com.dalbenor.emulib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the core's sound through an AudioTrack when the core's own (OpenSL ES) output is off. The
 * core hands over the samples its frames made, so the sound stops while the game is paused.
 */
public class AudioThread extends Thread
{
  private final AudioTrack track;
  private final byte[] buffer;
  private volatile boolean paused, running;

  /** Rate in Hz (0 for no sound), extra latency in ms, and the device's buffer size in frames (0 if unknown) */
  public AudioThread(int rate, int latency, int frames)
  {
    int size = rate > 0? AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) : 0;
    size = Math.max(size, 2*frames) + 2*rate*latency/1000;
    track = rate > 0? new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                                     AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM) : null;
    buffer = new byte[Math.max(size, 2)];
    paused = true;
    running = track != null;
    if(running) start();
  }

  @Override
  public void run()
  {
    while(running)
    {
      int n = paused? 0 : jniGetAudio(buffer);
      if(n > 0) track.write(buffer, 0, n);
      else try { Thread.sleep(5); } catch(InterruptedException e) { }
    }
  }

  public void setPaused(boolean pause)
  {
    paused = pause;
    if(track == null) return;
    if(pause) track.pause(); else track.play();
  }

  public void shutdown()
  {
    running = false;
    if(track == null) return;
    interrupt();
    try { join(); } catch(InterruptedException e) { }
    track.release();
  }

  /** Fills the buffer with the core's 16-bit samples; returns the bytes filled */
  private static native int jniGetAudio(byte[] buffer);
}
