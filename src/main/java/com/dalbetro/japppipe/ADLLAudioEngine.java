/*
 * Streams 16-bit stereo PCM at 44100 Hz to the device. A maximum-priority worker thread started by
 * the private constructor measures elapsed time, asks native code through nativeOutput to fill
 * separate left and right buffers with that many frames, interleaves them and writes them to an
 * audio track. Every native call carries the _audioDeputy handle set through setDeputy. As a
 * receiver for headset plug broadcasts, the class also forwards plug and unplug events to native
 * code. release stops the thread, unregisters the receiver and frees the track.
 */
package com.dalbetro.japppipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class ADLLAudioEngine extends BroadcastReceiver {
    public int _latency;
    /**
     * Native handle passed back on every native call. It is volatile because setDeputy and release
     * write it while the worker thread reads it, and a zero value ends the worker loop.
     */
    public volatile long _audioDeputy;
    /**
     * Cleared by release so that the worker loop stops at its next check. It is volatile so the
     * worker sees the change.
     */
    volatile boolean _runThread = true;
    
    public void onReceive(Context context, Intent _intent) {
        if (_intent.hasExtra("state")) {
            // The headset intent's "state" extra is 0 when headphones are unplugged and 1 when
            // they are plugged in. Other values, and intents without the extra, are ignored.
            if (_intent.getIntExtra("state", 0) == 0) {
                nativeHeadphonesDidUnplug(_audioDeputy);
            } else if (1 == _intent.getIntExtra("state", 0)) {
                nativeHeadphonesDidPlugIn(_audioDeputy);
            }
        }
    }
        
    public long _difference;
    int latency() {
        // Sum of the base latency and the adjustment in _difference, narrowed to int.
        return (int)(_latency + _difference);
    }
    
    MyAudioTrack m_audioTrack;
    
    public native void nativeOutput(long _deputy, int _numFrames, short _bufLeft[], short _bufRight[]);
    public native void nativeOutputSingleBuffer(long _deputy, int _numFrames, short _buf[]);
    public native void nativeHeadphonesDidPlugIn(long _deputy);
    public native void nativeHeadphonesDidUnplug(long _deputy);
    
    public void setDeputy(long _deputy) {
        _audioDeputy = _deputy;
    }
    
    Thread _thread;
    
    private ADLLAudioEngine() {
        ADMainActivity.getMainActivity().registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        
        _thread = new Thread(new Runnable() {
            final int bufferSize = 44100 * 4;
            
            final short[] _left = new short[bufferSize];
            final short[] _right = new short[bufferSize];
            // Interleaved output buffer. One write uses framesToWrite * 2 entries, which is at
            // most 1300.
            final short _single[] = new short[200000];
            
            int framesToWrite = 256 * 4;
            @Override
            public void run() {
                final int sampleRate = 44100;    // Current output sample rate
                final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                final int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                final int min =  AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                m_audioTrack = new MyAudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, min, AudioTrack.MODE_STREAM);
                m_audioTrack.play();
                
                long lastNanotime = System.nanoTime();
                
                long min_dt = 0, max_dt = 0;
                while (_runThread) {
                    final long current_nanotime = System.nanoTime();
                    final long dt = current_nanotime - lastNanotime;
                    if (dt < min_dt || 0 == min_dt) min_dt = dt;
                    if (dt > max_dt || 0 == max_dt) max_dt = dt;
                    
                    // Frames due since the last write at 44100 Hz. For example, a dt of 12 ms
                    // gives 529.2 and writes 529 frames, while 20 ms gives 882 and is capped at
                    // 650.
                    final double dnumSamplesToWrite = (44100. * dt / 1e9);
                    if (400 > dnumSamplesToWrite) {
                        // Below 400 frames, about 9 ms, nothing is written and lastNanotime is
                        // left alone, so the elapsed time keeps growing until enough frames are
                        // due.
                        continue;
                    } else if (650 <= dnumSamplesToWrite)
                        framesToWrite = 650;
                    else framesToWrite = (int)dnumSamplesToWrite;

                    if (0 < framesToWrite) {
                        
                        // A zero handle means no native source is attached, so the thread exits
                        // rather than call native code.
                        if (0 == _audioDeputy) {
                            break;
                        }
                        
                        
                        //FIXME: optimize
                        nativeOutput(_audioDeputy, framesToWrite, _left, _right);
                        
                        int j = 0;
                        // Interleaves the channels as L0 R0 L1 R1, the layout a stereo 16-bit
                        // stream uses.
                        for (int i = 0; i < framesToWrite; ++i) {
                            _single[j++] = _left[i];
                            _single[j++] = _right[i];
                        }

                        // Write numFrames frames from buffer to the
                        // audio device. The buffer is filled for each
                        // sample with two pcm audio levels (left and
                        // right).
                        if (null == m_audioTrack) return;
                        try {
                            // The length counts shorts, two per frame. Write exceptions are
                            // dropped so that the loop keeps running.
                            m_audioTrack.write(_single, 0, framesToWrite * 2);
                        } catch (Exception e) {}
                    }
                    // Advanced only after a block is produced, so dt measures the time since the
                    // last delivered block.
                    lastNanotime = current_nanotime;
                }
            }
        });
        
        _thread.setPriority(Thread.MAX_PRIORITY);
        _thread.start();
    }
    
    void writeFrames(int _frames, short[] _left, short[] _right) {}
    void play() {
        // play, stop and release use m_audioTrack, which the worker thread assigns once it starts
        // running.
        m_audioTrack.play();
    }
    void stop() {
        // FIXME: this is just pausing
        m_audioTrack.pause();
    }
    void release() {
        // Both this flag and the zeroed handle below make the worker loop exit.
        _runThread = false;
        ADMainActivity.getMainActivity().unregisterReceiver(this);
        m_audioTrack.flush();
        m_audioTrack.release();
        m_audioTrack = null;
        _audioDeputy = 0;
    }
};
