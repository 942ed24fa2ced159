package com.dalbetro.japppipe;

import android.media.AudioTrack;

// The track that ADLLAudioEngine's audio thread streams into.
public class MyAudioTrack extends AudioTrack
{
  public MyAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode)
  {
    super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
  }
}
