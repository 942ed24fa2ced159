/*
 * Plays one audio file from the app's assets through an Android MediaPlayer and mirrors the
 * player's lifecycle in _state, so that each player call is made only in states that permit it.
 * The constructor opens the asset and prepares it synchronously. If that throws IOException,
 * _didInit stays false, and the guarded methods return early with 0, false or nothing. Volume and
 * pan are combined by balanceVolume into left and right gains. When playback ends, onCompletion
 * reports it to native code through the handle set by setDeputy.
 */
package com.dalbetro.japppipe;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class ADMediaPlayer implements MediaPlayer.OnCompletionListener {
    MediaPlayer _player;

    float _volume;
    float _pan;
    int _loops;

    public enum ADMediaPlayerState {
        ADMediaPlayerState_Idle,
        ADMediaPlayerState_Initialized,
        ADMediaPlayerState_Prepared,
        ADMediaPlayerState_Started,
        ADMediaPlayerState_Stopped,
        ADMediaPlayerState_Paused,
        ADMediaPlayerState_PlaybackCompleted,
        ADMediaPlayerState_End
    }
    /**
     * The player state as this class last recorded it. play, stop, pause, setTime and prepare
     * check it before they call the player.
     */
    ADMediaPlayerState _state;

    /**
     * True only after the constructor has prepared the player. releaseResources clears it, which
     * turns the guarded methods into early returns.
     */
    boolean _didInit;

    public void releaseResources() {
        _player.release();
        _player = null;
        _didInit = false;

        _state = ADMediaPlayerState.ADMediaPlayerState_End;
    }

    public ADMediaPlayer(String _inputPath) {

        ADLog.i(this,"asapppipe","ADMediaPlayer created " + _inputPath);

        // Zero means there is no native listener, so onCompletion skips the callback until
        // setDeputy supplies a handle.
        _mediaPlayerDeputy = 0;
        _didInit = false;
        _volume = 1.f;
        _pan = 0.f;
        _loops = 0;
        _state = ADMediaPlayerState.ADMediaPlayerState_Idle;

        _player = new MediaPlayer();

        _player.setOnCompletionListener(this);
        try {
            AssetManager am = ADMainActivity.getMainActivity().getAssets();

            AssetFileDescriptor afd = am.openFd(_inputPath); // TODO: check if eventually it is better to not use AssetFileDescriptor
            _player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            _state=ADMediaPlayerState.ADMediaPlayerState_Initialized;

            afd.close();

            // Preparing the media player for playback (synchronously)
            _player.prepare();
            _state = ADMediaPlayerState.ADMediaPlayerState_Prepared;

            _didInit = true;
        } catch (IOException e) {
            // catch the exception in controlled way
            ADLog.e(this, "asapppipe", "exception during ADMediaPlayer setup");
        }
    }

    long _mediaPlayerDeputy;
    public void setDeputy(long _deputy) {
        ADLog.i(this,"asapppipe","setting ADMediaPlayer deputy...");
        _mediaPlayerDeputy = _deputy;
    }

    private void prepare() {
        // Only a player that was never prepared, or one that was stopped, is prepared again.
        // Afterwards it seeks to 0, so calling play after stop restarts from the beginning.
        if (ADMediaPlayerState.ADMediaPlayerState_Initialized == _state || ADMediaPlayerState.ADMediaPlayerState_Stopped == _state) {
            try {
                _player.prepare();
                _state = ADMediaPlayerState.ADMediaPlayerState_Prepared;
                setTime(0);
            }
            catch (IOException e) {
                ADLog.e(this, "asapppipe", "exception during ADMediaPlayer prepare");
            }
        }
    }

    public void play() {
        if (!_didInit) return;

        // prepare() acts only in the Initialized or Stopped state, so calling it on every play
        // changes nothing for a player that is already prepared, started or paused.
        prepare();

        if (ADMediaPlayerState.ADMediaPlayerState_Prepared == _state ||
                ADMediaPlayerState.ADMediaPlayerState_Paused == _state ||
                ADMediaPlayerState.ADMediaPlayerState_Started == _state ||
                ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted == _state) {

            // Left and right gains are reapplied before every start.
            balanceVolume();

            _player.start();
            _state = ADMediaPlayerState.ADMediaPlayerState_Started;
        }
    }
    public void stop() {
        if (!_didInit) return;

        if (ADMediaPlayerState.ADMediaPlayerState_Prepared == _state ||
                ADMediaPlayerState.ADMediaPlayerState_Paused == _state ||
                ADMediaPlayerState.ADMediaPlayerState_Started == _state ||
                ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted == _state) {
            _player.stop();
            _state = ADMediaPlayerState.ADMediaPlayerState_Stopped;
        }
    }

    public void pause() {

        if (!_didInit) return;

        if (ADMediaPlayerState.ADMediaPlayerState_Started == _state ||
                ADMediaPlayerState.ADMediaPlayerState_Paused == _state) {

            _player.pause();
        }
    }

    public boolean playing() {
        if (!_didInit) {
            return false;
        }
        return _player.isPlaying();
    }

    public double currentTime() {
        if (!_didInit) {
            return 0;
        }
        // Player positions are in milliseconds, and dividing by 1000.0 gives seconds; for example,
        // 2500 ms becomes 2.5.
        return _player.getCurrentPosition() / 1000.0;
    }

    public void setTime(final double time) {
        if (!_didInit) return;

        if (ADMediaPlayerState.ADMediaPlayerState_Started == _state ||
                ADMediaPlayerState.ADMediaPlayerState_Paused == _state ||
                ADMediaPlayerState.ADMediaPlayerState_Prepared == _state ||
                ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted == _state) {
            // Converts seconds to milliseconds with truncation, so 1.2345 s seeks to 1234 ms.
            _player.seekTo((int)((time) * 1000));
        }
    }

    public double duration() {
        if (!_didInit) {
            return 0;
        }

        return _player.getDuration() / 1000.0;
    }

    public float volume() {
        // Returns the stored value even when init failed, unlike the guarded getters.
        return _volume;
    }

    public void setVolume(float value) {
        if (!_didInit) return;

        _volume = value;
        balanceVolume();
    }

    public float pan() {
        return _pan;
    }

    private void balanceVolume() {

        if (!_didInit) return;

        // A pan of -1 gives a balance of 0 (fully left), 0 gives 0.5, and 1 gives 1 (fully right).
        final float balance = 0.5f + 0.5f * _pan;

        // Doubling keeps each side at _volume when the pan is centred; for example, volume 0.8
        // with pan 0 gives 0.8 on the left and 0.8 on the right.
        float left = (1-balance) * _volume * 2.f;
        float right = balance * _volume * 2.f;

        // FIXME: make this optional in the future
        final float a = 100.f;
        // A gain g strictly between 0 and 1 becomes 1 - log(100 - 100g) / log(100). For example,
        // 0.5 becomes 1 - log(50)/log(100), about 0.15, so low settings come out quieter than a
        // linear scale. Gains of 0, 1 or more pass through unchanged.
        if (0.f < left && 1.f > left) {
            left = 1.f-(float)(Math.log(a - a*left) / Math.log(a));
        }

        if (0.f < right && 1.f > right) {
            right = 1.f-(float)(Math.log(a - a*right) / Math.log(a));
        }

        _player.setVolume(left, right);
    }

    public void setPan(float value) {
        if (!_didInit) return;

        _pan = value;
        balanceVolume();
    }

    public int numberOfLoops() {
        if (!_didInit) return 0;

        return _loops;
    }

    public void setNumberOfLoops(final int loops) {

        if (!_didInit) return;

        // The count is kept only for numberOfLoops; the player itself either loops or does not.
        _loops = loops;

        if (0 == loops) {
            // we assume that no loops means that we don't want to loop it
            _player.setLooping(false);
        }
        else {
            // any other count loops indefinitely
            _player.setLooping(true);
        }
    }

    /**
     * The parameter shadows the _player field; it is the player that finished.
     */
    public void onCompletion(final MediaPlayer _player) {
        _state = ADMediaPlayerState.ADMediaPlayerState_PlaybackCompleted;

        // Reports success as true on every completion, but only when a native handle has been set.
        if (0 != _mediaPlayerDeputy) nativeMediaPlayerDidFinishPlaying(_mediaPlayerDeputy, true);
    }

    public native void nativeMediaPlayerDidFinishPlaying(long mediaPlayerDeputy, boolean success);
}
