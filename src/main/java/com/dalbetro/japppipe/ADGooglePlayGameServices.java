/*
 * Bridges Play Games Services sign-in, leaderboards and achievements to native code. Each request
 * runs as an asynchronous Play Games task, and its listener reports the outcome back through one
 * of the native methods, passing the handle held in _googlePlayGSDeputy. Construction starts an
 * authentication check; when that succeeds, a silent sign-in runs and then a player lookup that
 * fills the cached player id and name. The leaderboard and achievement clients are created lazily
 * by whichever method first needs them. The last leaderboard page buffer is kept between calls so
 * that a later call can load the next page of the same leaderboard.
 */
package com.dalbetro.japppipe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.GamesClientStatusCodes;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PageDirection;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Objects;

public class ADGooglePlayGameServices {

    /**
     * request codes for intents we fire
     */
    public static final int AD_GPGS_RC_RESOLVE = 9002;
    /**
     * onActivityResult tells screens apart by these codes, so each must stay distinct;
     * SHOW_LEADERBOARD and SHOW_ACHIEVEMENTS are the codes this class passes to
     * startActivityForResult, and SELECT_PLAYERS and SEE_INVITATIONS are only matched when a
     * result comes back.
     */
    public static final int AD_GPGS_RC_SIGN_IN = 9001;
    public static final int AD_GPGS_RC_UNUSED = 9003;
    public static final int AD_GPGS_RC_SHOW_LEADERBOARD = 9004;
    public static final int AD_GPGS_RC_SHOW_ACHIEVEMENTS = 9005;
    public static final int AD_GPGS_RC_WAITING_ROOM = 9006;
    public static final int AD_GPGS_RC_SELECT_PLAYERS = 9007;
    public static final int AD_GPGS_RC_SEE_INVITATIONS = 9008;

    private static final int RC_SIGN_IN = 9001;
    private static final int RC_UNUSED = 5001;

    /**
     * Opaque native handle passed unchanged as the first argument of every native callback; 0
     * means no handle has been set, and loadAchievementsData skips its callbacks in that case.
     */
    protected long _googlePlayGSDeputy = 0;

    /**
     * Client used to interact with Google Sign In.
     */
    private GamesSignInClient _gamesSignInClient = null;

    /**
     * Keeps a second signIn() task from starting while one is in flight; the completion listener
     * clears it whether the task succeeded or failed.
     */
    private boolean _signInProgress = false;

    /**
     * Same guard for the isAuthenticated() check, so repeated calls to authenticatedClientIfNeeded
     * start at most one check at a time.
     */
    private boolean _authenticationInProgress = false;

    /**
     * Set by the authentication check or by a successful sign-in; once true, nothing in this class
     * sets it back to false, because the check that assigns it only runs while it is false.
     */
    private boolean  _isAuthenticated = false;

    /**
     * Client used to interact with the Leaderboard service.
     */
    private LeaderboardsClient _leaderboardsClient = null;

    /**
     * Client used to configure the game popups.
     */
    private GamesClient _gamesClient;

    /**
     * Client used to interact with the Achievement service.
     */
    private AchievementsClient _achievementsClient = null;

    /**
     * The current player
     */
    private String _playerId = null;
    /**
     * Both stay null until fetchPlayerId succeeds, and playerLoggedIn depends on the id being set,
     * so a player can be authenticated but not yet logged in.
     */
    private String _playerDisplayName = null;

    /**
     * Multiplayer handling variables
     */

    // Host and Guest in a Match
    boolean _hostPlayer = false;
    boolean _matchStarted = false;
    boolean _invitationReceived = false;
    String _myParticipantId = null;
    String _invitationId = null;

    // Data loading of the player leaderboard
    LeaderboardScoreBuffer _loadedLdbDataBuffer = null;
    /**
     * Paging state for loadLeaderboardData: the buffer from the last page loaded and the
     * leaderboard it came from, so that the next page is only requested for the same leaderboard.
     */
    String _loadedLdbDataId =  null;

    /**
     * GPG timescale
     **/
    public enum ADGPGSTimeScope {
        /**
         * Callers pass the ordinal as an int: Today is 0, Week is 1 and AllTime is 2; the
         * leaderboard methods map 0 to daily, 1 to weekly and any other value, 2 included, to
         * all-time.
         */
        APGameServicesTimeScope_Today,
        APGameServicesTimeScope_Week,
        APGameServicesTimeScope_AllTime
    }

    /**
     * Only ordinals cross to native code (GENERIC is 0, NETWORK is 1, and so on), so reordering
     * these constants changes what the native side receives.
     */
    public enum ADGooglePlayGameServicesError {
        GENERIC,
        NETWORK,
        LOGIN_REQUIRED,
        INTERNAL,
        HANDLED
    }

    public enum ADGPGSOnLeftRoomAction {
        ADPGPGSOnLeftRoom_NONE,
        ADPGPGSOnLeftRoom_HOSTMATCH,
        ADPGPGSOnLeftRoom_INVITE,
        ADPGPGSOnLeftRoom_ACCEPTINVITATION,
        ADPGPGSOnLeftRoom_SEEINVITATIONS
    }

    private final int MIN_ROOM_PLAYERS_FOR_UI = Integer.MAX_VALUE;
    private final int MIN_PLAYERS = 2;

    /* Constructor */
    public ADGooglePlayGameServices() {
        // The sign-in client is bound to the main activity; the authentication check that follows
        // is asynchronous, so right after construction isSignedIn() still returns false.
        _gamesSignInClient = PlayGames.getGamesSignInClient(ADMainActivity.getMainActivity());

        // Check whether the player is already authenticated
        authenticatedClientIfNeeded();
    }

    /**
     * Asks the sign-in client whether the player is already authenticated and, if so, creates the
     * missing clients and starts a silent sign-in; returns at once without waiting for the task.
     */
    private void authenticatedClientIfNeeded() {
        // A no-op once authenticated or while a check is pending, which lets every leaderboard
        // method call this freely before its request.
        if (!_authenticationInProgress && !_isAuthenticated) {
            _authenticationInProgress = true;
            _gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
                _authenticationInProgress = false;
                // getResult() is only reached when the task succeeded, thanks to short-circuit
                // evaluation; a failed task would throw from getResult().
                _isAuthenticated = (task.isSuccessful() &&
                                    task.getResult().isAuthenticated());
                if (_isAuthenticated) {
                    // Clients can be acquired after successful sign in
                    if (_leaderboardsClient == null)
                        _leaderboardsClient = PlayGames.getLeaderboardsClient(ADMainActivity.getMainActivity());
                    // The signInSilently call below re-enters authenticatedClientIfNeeded, which
                    // returns at once now that _isAuthenticated is true, and then requests sign-in
                    // so that the player id gets fetched.
                    if (_achievementsClient == null)
                        _achievementsClient = PlayGames.getAchievementsClient(ADMainActivity.getMainActivity());
                    // After authentication, attempt silently sign in
                    signInSilently();
                }
            });
        }
    }

    private boolean playerSignedIn() {
        return _isAuthenticated;
    }

    /**
     * True only after authentication and a successful player lookup, since _playerId is set in
     * fetchPlayerId's listener.
     */
    public boolean playerLoggedIn() {
        return playerSignedIn() && _playerId != null;
    }

    /**
     * A nonzero handle also registers this instance with the main activity; passing 0 clears the
     * stored handle but does not undo an earlier registration.
     */
    public void setGameServicesDeputy(long gsDeputy) {
        _googlePlayGSDeputy = gsDeputy;
        if (0 != gsDeputy) {
            ADMainActivity.getMainActivity().setGooglePlayGameServices(this);
        }
    }

    /**
     * In debug builds this returns before logging; otherwise it only logs the flag.
     */
    public void onStart(boolean launchLoginIntent) {
        if (ADMainActivity.AD_DEBUG)
            return;

        ADLog.i(this,"asapppipe" ,"onStart called with account enabled " + launchLoginIntent);
    }

    protected void onStop() {
        ADLog.i(this,"asapppipe" ,"onStop called");
    }

    protected void onPause() {
        ADLog.i(this,"asapppipe" ,"onPause called");

        // The native side is told about the pause with the current handle, which may still be 0 if
        // no handle was set.
        nativeGPGSDidPause(_googlePlayGSDeputy);
    }

    /**
     * The silent sign-in only starts an asynchronous task, so nativeGPGSDidResume runs before the
     * sign-in result is known.
     */
    protected void onResume(boolean launchLoginIntent) {
        ADLog.i(this,"asapppipe" ,"onResume called");

        // sign in silently
        signInSilently();
        onStart(launchLoginIntent);

        nativeGPGSDidResume(_googlePlayGSDeputy);
    }

    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        ADLog.i(this,"asapppipe" ,"onActivityResult reqCode = " + requestCode + " and respCode = " + responseCode + " for Intent " + intent);

        // Starts as the request code; the two dismissal cases below replace it with
        // AD_GPGS_RC_UNUSED before the reconnect check.
        int handleAsCode = requestCode;

        // Closing the achievements or leaderboard screen notifies native code and then falls
        // through, so a reconnect-required result from those screens still reaches
        // disconnectClient.
        if (AD_GPGS_RC_SHOW_ACHIEVEMENTS == requestCode) {
            nativeAchievementsDidDismiss(_googlePlayGSDeputy);
            handleAsCode = AD_GPGS_RC_UNUSED;
        } else if (AD_GPGS_RC_SHOW_LEADERBOARD == requestCode) {
            nativeLeaderboardDidDismiss(_googlePlayGSDeputy);
            handleAsCode = AD_GPGS_RC_UNUSED;
        } else if (AD_GPGS_RC_SELECT_PLAYERS == requestCode) {
            // Player-selection and invitation screens only report failure (any result other than
            // RESULT_OK) and return early, so the reconnect check below is skipped for them.
            if (Activity.RESULT_OK != responseCode) {
                nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);
            }
            return;
        } else if (AD_GPGS_RC_SEE_INVITATIONS == requestCode) {
            if (Activity.RESULT_OK != responseCode) {
                nativeGPGSDidFailDuringFindMatch(_googlePlayGSDeputy);
            }
            return;
        }

        // If user signed out from a Games UI
        // Sign him out from Google Play Game Services
        if (AD_GPGS_RC_RESOLVE != handleAsCode
                && responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            disconnectClient();
        }
    }

    public void login() {
        signInSilently();
    }

    public void logout() {
        signOut();
    }

    public boolean isSignedIn() {
        return _isAuthenticated;
    }

    /**
     * A new players client is obtained on each call; on failure the cached id and name keep their
     * previous values, null on first use.
     */
    private void fetchPlayerId() {
        PlayersClient playersClient = PlayGames.getPlayersClient(ADMainActivity.getMainActivity());
        playersClient.getCurrentPlayer().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                _playerId = task.getResult().getPlayerId();
                _playerDisplayName = task.getResult().getDisplayName();
            }
        });
    }

    /**
     * Runs the authentication check and then a sign-in request, both asynchronous; on success it
     * marks the player authenticated and fetches the player id.
     */
    public void signInSilently() {
        authenticatedClientIfNeeded();
        // The sign-in request is sent even when already authenticated (as from onResume), but
        // never while another one is pending.
        if (_gamesSignInClient != null && !_signInProgress) {
            _signInProgress = true;
            _gamesSignInClient.signIn().addOnCompleteListener(task -> {
                _signInProgress = false;
                // A failed or unauthenticated result leaves _isAuthenticated as it was and calls
                // no native method.
                if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                    // Successfully signed in
                    _isAuthenticated = true;
                    fetchPlayerId();
                }
            });
        }
    }

    public void startSignInIntent() {
    
    }

    public void signOut() {

    }

    /**
     * Start displaying the leaderboard UI.
     */
    public void showLeaderboards() {
        // Ask the SDK for the intent to launch the leaderboard UI
        if (_leaderboardsClient == null) {
            // The client is created here even if authentication has not completed; whether the
            // request then succeeds is up to the library.
            _leaderboardsClient = PlayGames.getLeaderboardsClient(ADMainActivity.getMainActivity());
        }
        if (_leaderboardsClient == null) {
            return;
        }
        if (_leaderboardsClient != null) {
            _leaderboardsClient.getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // Launching with AD_GPGS_RC_SHOW_LEADERBOARD makes onActivityResult
                            // send nativeLeaderboardDidDismiss when the screen closes.
                            ADMainActivity.getMainActivity().startActivityForResult(intent, AD_GPGS_RC_SHOW_LEADERBOARD);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ADLog.e(this,"asapppipe","showLeaderboards having exception " + e.getMessage());
                            disconnectClient();
                        }
                    });
        }
    }

    /**
     * Start displaying the leaderboard UI.
     */
    public void showLeaderboard(String leaderboardId, int timeScope) {
        // Ask the SDK for the intent to launch the leaderboard UI
        if (_leaderboardsClient == null) {
            _leaderboardsClient = PlayGames.getLeaderboardsClient(ADMainActivity.getMainActivity());
        }
        if (_leaderboardsClient == null) {
            return;
        }
        if (_leaderboardsClient != null) {
            // Maps the enum ordinal to a library time span: 1 gives weekly, 0 gives daily and
            // anything else, such as 2 or 7, gives all-time.
            int gpgsTimeScope = LeaderboardVariant.TIME_SPAN_ALL_TIME;
            if (timeScope ==  ADGPGSTimeScope.APGameServicesTimeScope_Week.ordinal())
                gpgsTimeScope = LeaderboardVariant.TIME_SPAN_WEEKLY;
            else if (timeScope ==  ADGPGSTimeScope.APGameServicesTimeScope_Today.ordinal())
                gpgsTimeScope = LeaderboardVariant.TIME_SPAN_DAILY;
            _leaderboardsClient.getLeaderboardIntent(leaderboardId, gpgsTimeScope)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // Uses the same request code as showLeaderboards, so a single
                            // leaderboard is reported to native code through the same dismissal
                            // callback.
                            ADMainActivity.getMainActivity().startActivityForResult(intent, AD_GPGS_RC_SHOW_LEADERBOARD);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ADLog.e(this,"asapppipe","showLeaderboard " + leaderboardId + " having exception " + e.getMessage());
                            disconnectClient();
                        }
                    });
        }
    }

    /**
     * will be called by user-custom code to show the achievements
     */
    public void showAchievements() {
        if (_achievementsClient == null)
            _achievementsClient = PlayGames.getAchievementsClient(ADMainActivity.getMainActivity());
        if (_achievementsClient != null) {
            _achievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // Launching with AD_GPGS_RC_SHOW_ACHIEVEMENTS makes onActivityResult
                            // send nativeAchievementsDidDismiss when the screen closes.
                            ADMainActivity.getMainActivity().startActivityForResult(intent, AD_GPGS_RC_SHOW_ACHIEVEMENTS);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ADLog.e(this,"asapppipe","showAchievements failed with exception " + e.getMessage());
                            disconnectClient();
                        }
                    });
        }
    }

    /**
     * Returns null until fetchPlayerId has succeeded.
     */
    public String playerId() {
        return _playerId;
    }

    public String playerName() {
        return _playerDisplayName;
    }

    /**
     * Loads the current player's public score and rank for one leaderboard and time scope, and
     * answers through nativePlayerScoreDidLoad or nativePlayerScoreDidFailToLoad.
     */
    public void loadPlayerScore(final String leaderboardId, int timeScope) {
        // Ask the SDK to load the current player score
        authenticatedClientIfNeeded();
        if (_leaderboardsClient == null) {
            _leaderboardsClient = PlayGames.getLeaderboardsClient(ADMainActivity.getMainActivity());
        }
        if (_leaderboardsClient == null) {
            // Only this path and the failure listener use the fail-to-load callback; the
            // authentication check above is not awaited, so the request may be sent before sign-in
            // finishes.
            nativePlayerScoreDidFailToLoad(_googlePlayGSDeputy);
            return;
        }
        if (_leaderboardsClient != null) {
            ADLog.i(this, "asapppipe", "loadPlayerScore called with leaderboardId " + leaderboardId + " timeScope " + timeScope);
            int gpgsTimeScope = LeaderboardVariant.TIME_SPAN_ALL_TIME;
            if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Week.ordinal())
                gpgsTimeScope = LeaderboardVariant.TIME_SPAN_WEEKLY;
            else if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Today.ordinal())
                gpgsTimeScope = LeaderboardVariant.TIME_SPAN_DAILY;
            _leaderboardsClient.loadCurrentPlayerLeaderboardScore(leaderboardId, gpgsTimeScope, LeaderboardVariant.COLLECTION_PUBLIC)
                    .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onSuccess(@NonNull AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                                    LeaderboardScore score = leaderboardScoreAnnotatedData.get();
                            ADLog.i(this, "asapppipe", "_leaderboardsClient.loadCurrentPlayerLeaderboardScore onSuccess");
                                    long valueLong = 0;
                                    long rank = 0;
                                    // Score and rank are only taken when the holder matches the
                                    // cached player id; a null score, a different holder or a null
                                    // cached id all report score 0 and rank 0, and a null holder
                                    // makes requireNonNull throw.
                                    if ((score != null) && (Objects.requireNonNull(score.getScoreHolder()).getPlayerId().equals(playerId()))) {
                                        valueLong = score.getRawScore();
                                        rank = score.getRank();
                                    }
                            // Debug scaling: with a multiplier of 100, a stored score of 12
                            // reaches native code as 1200; sendScore divides by the same factor,
                            // so the native value loses whatever the integer division dropped.
                            if (ADMainActivity.OO_DEBUG_LONG_SCORES) {
                                valueLong *= ADMainActivity.OO_LONGSCORE_MULTIPLIER;
                            }
                                    nativePlayerScoreDidLoad(_googlePlayGSDeputy, leaderboardId, valueLong, rank);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // NETWORK_ERROR_NO_DATA is reported as a load with score 0, while any
                            // other exception, including one that is not an ApiException, goes to
                            // the fail-to-load callback.
                            if ((e instanceof ApiException) && (GamesClientStatusCodes.NETWORK_ERROR_NO_DATA == ((ApiException)e).getStatusCode())) {
                                ADLog.i(this,"asapppipe","_leaderboardsClient.loadCurrentPlayerLeaderboardScore with _playerScoreLeaderboardId " + leaderboardId + " receiving onFailure with status NETWORK_ERROR_NO_DATA");
                                nativePlayerScoreDidLoad(_googlePlayGSDeputy, leaderboardId,0, -1);   // when no score attached, still notify native with -1 and UI to be pushed
                            } else {
                                ADLog.i(this,"asapppipe","_leaderboardsClient.loadCurrentPlayerLeaderboardScore with _playerScoreLeaderboardId " + leaderboardId + " receiving onFailure");
                                nativePlayerScoreDidFailToLoad(_googlePlayGSDeputy);
                            }
                        }
                    });
        }
    }

    /**
     * Reads back the player's score after a submission to learn the placement, and always answers
     * with nativeScoreDidUpdate carrying the reported score rather than the one on the server.
     */
    public void loadReportedPlayerScore(final String leaderboardId, int timeScope, final long scoreReported) {
        // Ask the SDK to load the current player score
        authenticatedClientIfNeeded();
        if (_leaderboardsClient == null) {
            _leaderboardsClient = PlayGames.getLeaderboardsClient(ADMainActivity.getMainActivity());
        }
        if (_leaderboardsClient == null) {
            // Unlike loadPlayerScore, a missing client here returns without any native callback.
            return;
        }
        if (_leaderboardsClient != null) {
            ADLog.i(this, "asapppipe", "loadReportedPlayerScore called with leaderboardId " + leaderboardId + " timeScope " + timeScope);
            int gpgsTimeScope = LeaderboardVariant.TIME_SPAN_ALL_TIME;
            if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Week.ordinal())
                gpgsTimeScope = LeaderboardVariant.TIME_SPAN_WEEKLY;
            else if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Today.ordinal())
                gpgsTimeScope = LeaderboardVariant.TIME_SPAN_DAILY;
            _leaderboardsClient.loadCurrentPlayerLeaderboardScore(leaderboardId, gpgsTimeScope, LeaderboardVariant.COLLECTION_PUBLIC)
                    .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onSuccess(@NonNull AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                                    LeaderboardScore score = leaderboardScoreAnnotatedData.get();
                            ADLog.i(this, "asapppipe", "_leaderboardsClient.loadCurrentPlayerLeaderboardScore onSuccess");
                                    long rank = 0;
                                    // Rank stays 0 when no score is returned or the holder is
                                    // another player, and is replaced by -1 when the server's raw
                                    // score differs from the one reported.
                                    if ((score != null) && Objects.requireNonNull(score.getScoreHolder()).getPlayerId().equals(playerId())) {
                                        long rawScore = score.getRawScore();
                                        rank = score.getRank();
                                        ADLog.i(this,"asapppipe","LoadReportedPlayerCenteredScoresCallback receiving rawScore " + rawScore + " and placement " + rank + " _scoreReported " + scoreReported);
                                        // Example: reported 500 while the server still holds 800
                                        // for this span gives placement -1; reported 800 with rank
                                        // 3 on the server gives placement 3.
                                        if (rawScore != scoreReported) {
                                            rank = -1;
                                        }
                                    }
                                    ADLog.i(this, "asapppipe", "LoadReportedPlayerCenteredScoresCallback notifying  score " + scoreReported + " and placement " + rank);
                                    nativeScoreDidUpdate(_googlePlayGSDeputy, leaderboardId, scoreReported, rank);

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ADLog.i(this,"asapppipe","LoadReportedPlayerCenteredScoresCallback with _playerScoreLeaderboardId " + leaderboardId + " receiving onFailure");
                            // Any failure still sends the reported score, with placement -1, so
                            // the native side gets one nativeScoreDidUpdate per call either way.
                            nativeScoreDidUpdate(_googlePlayGSDeputy, leaderboardId, scoreReported, -1);
                        }
                    });
        }
    }

    /**
     * Shared by the first-page and next-page loads: stores the returned buffer for further paging
     * and pushes each entry to native code in buffer order.
     */
    private class ADLoadLeaderboardDataOnSuccessListener implements OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>{
        @Override
        public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {
            ADLog.i(this,"asapppipe","_leaderboardsClient.loadTopScores receiving onSuccess");
            LeaderboardsClient.LeaderboardScores leaderboardScores = leaderboardScoresAnnotatedData.get();
            // The stored id comes from the result rather than the request, and requireNonNull
            // throws if the result carries no leaderboard.
            _loadedLdbDataId = Objects.requireNonNull(leaderboardScores.getLeaderboard()).getLeaderboardId();
            // The buffer is kept for the next page: the one it replaces is released
            if (_loadedLdbDataBuffer != null)
                _loadedLdbDataBuffer.release();
            _loadedLdbDataBuffer = leaderboardScores.getScores();
            // An empty page sends no native callback at all, neither data nor failure.
            int numScores = leaderboardScores.getScores().getCount();

            if (numScores > 0) {
                for (int i = 0; i < numScores; i++) {
                    LeaderboardScore score = _loadedLdbDataBuffer.get(i);
                    long rawScore = score.getRawScore();
                    long placement = score.getRank();
                    String playerName = score.getScoreHolderDisplayName();
                    Player player = score.getScoreHolder();
                    String playerId = null;
                    // requireNonNull throws if an entry has no score holder; a holder with a null
                    // player id passes null as playerId to native code.
                    if (Objects.requireNonNull(player).getPlayerId() != null) {
                        playerId = player.getPlayerId();
                    }
                    ADLog.i(this,"asapppipe","calling nativeGPGSDidLoadLeaderboardData for player " + playerName + " playerId " + playerId + " with score " + rawScore + " and placement " + placement);
                    // The last argument flags the final entry of the page; with three scores the
                    // flags are false, false, true, which lets the native side know the page is
                    // complete.
                    nativeGPGSDidLoadLeaderboardData(_googlePlayGSDeputy, _loadedLdbDataId, placement, rawScore, playerName, playerId, (i == (numScores -1)));
                }
            }
        }
    }

    private class ADLoadLeaderboardDataOnFailureListener implements OnFailureListener {
        @Override
        public void onFailure(Exception e) {
            ADLog.i(this, "asapppipe", "_leaderboardsClient.loadTopScores receiving onFailure");
            // The exception itself is neither logged nor forwarded; native code only learns that
            // the load failed.
            nativeGPGSDidFailToLoadLeaderboardData(_googlePlayGSDeputy);
        }
    }

    /**
     * Loads one page of public scores: start 1 requests the top scores, and any other start asks
     * for the page after the stored buffer.
     */
    public void loadLeaderboardData(String leaderboardId, int timeScope, int start, int length) {
        // Ask the SDK to load the leaderboard scores
        authenticatedClientIfNeeded();
        if (_leaderboardsClient == null) {
            _leaderboardsClient = PlayGames.getLeaderboardsClient(ADMainActivity.getMainActivity());
        }
        if (_leaderboardsClient == null) {
            return;
        }
        if (_leaderboardsClient != null) {
            ADLog.i(this, "asapppipe", "loadLeaderboardData called with leaderboardId " + leaderboardId + " timeScope " + timeScope + " start " + start + " length " + length);
            // At most 25 scores per page
            int pageSize = (length < 0) ? 1 : ((25 >= length) ? length : 25);
            int gpgsTimeScope = LeaderboardVariant.TIME_SPAN_ALL_TIME;
            if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Week.ordinal())
                gpgsTimeScope = LeaderboardVariant.TIME_SPAN_WEEKLY;
            else if (timeScope == ADGPGSTimeScope.APGameServicesTimeScope_Today.ordinal())
                gpgsTimeScope = LeaderboardVariant.TIME_SPAN_DAILY;
            // Beyond being 1 or not, the value of start is not used; 26 and 3 both ask for the
            // next page after the stored buffer.
            if (1 == start) {
                _leaderboardsClient.loadTopScores(leaderboardId, gpgsTimeScope, LeaderboardVariant.COLLECTION_PUBLIC, pageSize)
                        .addOnSuccessListener(new ADLoadLeaderboardDataOnSuccessListener())
                        .addOnFailureListener(new ADLoadLeaderboardDataOnFailureListener());
            } else {
                // Continuing needs a stored buffer from the same leaderboard; otherwise nothing is
                // requested and no native callback is made.
                if ((_loadedLdbDataBuffer != null) && (_loadedLdbDataId != null) && (_loadedLdbDataId.equals(leaderboardId))) {
                    _leaderboardsClient.loadMoreScores(_loadedLdbDataBuffer, pageSize, PageDirection.NEXT)
                            .addOnSuccessListener(new ADLoadLeaderboardDataOnSuccessListener())
                            .addOnFailureListener(new ADLoadLeaderboardDataOnFailureListener());
                }
            }
        }
    }

    // Post a score for the player to the leaderboard
    public void sendScore(String leaderboardId, long score) {
        // Ask the SDK to post the score on the leaderboard asynchronously
        authenticatedClientIfNeeded();
        // Submits a score and reports the all-time raw score the server returns; it does not wait
        // for the authentication check started just above.
        if (_leaderboardsClient == null) {
            _leaderboardsClient = PlayGames.getLeaderboardsClient(ADMainActivity.getMainActivity());
        }
        if (_leaderboardsClient == null) {
            nativeScoreUpdateDidFail(_googlePlayGSDeputy, ADGooglePlayGameServicesError.GENERIC.ordinal());
            return;
        }
        if (_leaderboardsClient != null) {
            if (ADMainActivity.OO_DEBUG_LONG_SCORES) {
                // Divides by the debug multiplier that loadPlayerScore multiplies by, so long
                // scores shown on the native side are stored smaller on the server.
                score /= ADMainActivity.OO_LONGSCORE_MULTIPLIER;
            }
            _leaderboardsClient.submitScoreImmediate(leaderboardId, score)
                    .addOnSuccessListener(new OnSuccessListener<ScoreSubmissionData>() {
                        @Override
                        public void onSuccess(@NonNull ScoreSubmissionData scoreSubmissionData) {
                            // The leaderboard id and score come from the submission result, and
                            // placement is always -1 because this path does not load a rank.
                            nativeScoreDidUpdate(_googlePlayGSDeputy, scoreSubmissionData.getLeaderboardId(), scoreSubmissionData.getScoreResult(LeaderboardVariant.TIME_SPAN_ALL_TIME).rawScore, -1);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ADLog.i(this,"asapppipe","_leaderboardsClient.submitScoreImmediate receiving onFailure");
                            nativeScoreUpdateDidFail(_googlePlayGSDeputy, ADGooglePlayGameServicesError.GENERIC.ordinal());
                        }
                    });
        }
    }

    // Post a score for the player to the leaderboard and load back server the placement
    public void sendScoreAndLoadPlacement(String leaderboardId, long score, int timeScope) {
        // Ask the SDK to post the score on the leaderboard asynchronously
        if (_leaderboardsClient == null) {
            // Same submission as sendScore, followed by a delayed read-back that resolves the
            // placement through loadReportedPlayerScore.
            _leaderboardsClient = PlayGames.getLeaderboardsClient(ADMainActivity.getMainActivity());
        }
        if (_leaderboardsClient == null) {
            nativeScoreUpdateDidFail(_googlePlayGSDeputy, ADGooglePlayGameServicesError.GENERIC.ordinal());
            return;
        }
        if (_leaderboardsClient != null) {
            if (ADMainActivity.OO_DEBUG_LONG_SCORES)
                score /= ADMainActivity.OO_LONGSCORE_MULTIPLIER;
            _leaderboardsClient.submitScoreImmediate(leaderboardId, score)
                    .addOnSuccessListener(new OnSuccessListener<ScoreSubmissionData>() {
                        @Override
                        public void onSuccess(@NonNull ScoreSubmissionData scoreSubmissionData) {
                            // The server's all-time raw score and leaderboard id from the result
                            // are what the read-back compares against, so the placement is only
                            // kept when the loaded score equals the submitted one.
                            final long scoreReported = scoreSubmissionData.getScoreResult(LeaderboardVariant.TIME_SPAN_ALL_TIME).rawScore;
                            final String reportedLeaderboardId = scoreSubmissionData.getLeaderboardId();
                            // just trap the scenario that the submit async call ends back before the score has been effectively taken into account for the leaderboard
                            new Handler(Looper.getMainLooper())
                                    .postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on the main looper 500 ms after the submission
                                            // succeeds, using the caller's time scope; the result
                                            // reaches native code through nativeScoreDidUpdate.
                                            loadReportedPlayerScore(reportedLeaderboardId, timeScope, scoreReported);
                                        }
                                    }, 500);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ADLog.i(this,"asapppipe","_leaderboardsClient.submitScoreImmediate receiving onFailure");
                            // A failed submission ends here with a GENERIC error and no read-back.
                            nativeScoreUpdateDidFail(_googlePlayGSDeputy, ADGooglePlayGameServicesError.GENERIC.ordinal());
                        }
                    });
        }
    }

    public void loadPlayerNormalPhoto() {

    }

    public void loadPlayerSmallPhoto() {

    }

    public void loadOpponentNormalPhoto() {

    }

    public void loadOpponentSmallPhoto() {

    }

    // Push every achievement to the native side
    public void loadAchievementsData() {
        if (_achievementsClient == null)
            _achievementsClient = PlayGames.getAchievementsClient(ADMainActivity.getMainActivity());
        if (_achievementsClient != null) {
            // Passing true asks the library to force a reload rather than serve cached achievement
            // data.
            _achievementsClient.load(true)
                    .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                        @Override
                        public void onSuccess(@NonNull AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData) {
                                    AchievementBuffer buffer = achievementBufferAnnotatedData.get();
                                    // requireNonNull throws if the result carries no buffer, so
                                    // the listener ends before any achievement is pushed.
                                    int total = Objects.requireNonNull(buffer).getCount();
                                    for (int i = 0; i < total; i++) {
                                        Achievement achievement = buffer.get(i);
                                        String achievementId = achievement.getAchievementId();
                                        // Only STATE_UNLOCKED counts as unlocked; revealed and
                                        // hidden achievements are both sent as locked.
                                        boolean unlocked = achievement.getState() == Achievement.STATE_UNLOCKED;
                                        if (Achievement.TYPE_INCREMENTAL == achievement.getType()) {
                                            achievement.getCurrentSteps();
                                        }
                                        // With no handle set, the loop still runs but nothing is
                                        // sent to native code.
                                        if (0 != _googlePlayGSDeputy)
                                            nativeGPGSDidLoadAchievementData(_googlePlayGSDeputy,achievementId, achievement.getName(),achievement.getDescription(), unlocked);
                                    }
                                    // Released after the loop, so achievement objects taken from
                                    // the buffer must not be used once this line has run.
                                    buffer.release();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed load is only logged; native code gets no callback for it.
                            ADLog.i(this, "asapppipe", "Loading achievements failed with exception " + e.getLocalizedMessage());
                        }
                    });
        }
    }

    /**
     * Unlocks at once on the server and reports success, or failure with an error ordinal, to
     * native code.
     */
    public void unlockAchievement(final String achievementId) {
        if (_achievementsClient == null) {
            _achievementsClient = PlayGames.getAchievementsClient(ADMainActivity.getMainActivity());
        }
        if (_achievementsClient != null) {
            _achievementsClient.unlockImmediate(achievementId)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            nativeAchievementDidUnlock(_googlePlayGSDeputy, achievementId);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A task failure reports GENERIC (ordinal 0), whatever the exception
                            // was.
                            nativeAchievementUnlockDidFail(_googlePlayGSDeputy, achievementId, ADGooglePlayGameServicesError.GENERIC.ordinal());
                        }
                    });
        } else {
            // A missing client reports NETWORK (ordinal 1), which lets native code tell this case
            // apart from a failed request.
            nativeAchievementUnlockDidFail(_googlePlayGSDeputy, achievementId, ADGooglePlayGameServicesError.NETWORK.ordinal());
        }
    }

    // Reveals an achievement that currently has a hidden state
    public void revealAchievement(String achievementId) {
        if (_achievementsClient == null) {
            _achievementsClient = PlayGames.getAchievementsClient(ADMainActivity.getMainActivity());
        }
        if (_achievementsClient != null) {
            // The task gets no listener, so the outcome is not reported to native code.
            _achievementsClient.revealImmediate(achievementId);
        }
    }


    /**
     * a helper method for clearing the invitation data
     */
    private void clearInvitationData() {
        // Only the invitation id is reset; the other multiplayer fields keep their values.
        _invitationId = null;
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {

    }

    private void onDisconnected() {

    }

    private void disconnectClient() {

    }


    /**
     * Places the library's popups at the bottom of the screen, centered horizontally; the games
     * client is created on first call and kept.
     */
    public void setPopupBottom() {
        if (_gamesClient == null)
            _gamesClient = PlayGames.getGamesClient(ADMainActivity.getMainActivity());
        if (_gamesClient != null)
            _gamesClient.setGravityForPopups(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Native managers JNI functions
     **/
    public native void nativeGPGSDidPause(long gsDeputy);

    /**
     * Every native method takes the deputy handle first, so native code can route each callback to
     * the object that registered it.
     */
    public native void nativeGPGSDidResume(long gsDeputy);

    public native void nativeAchievementsDidDismiss(long gsDeputy);

    public native void nativeLeaderboardDidDismiss(long gsDeputy);

    public native void nativeGPGSWaitingRoomWillShow(long gsDeputy);

    public native void nativeGPGSWaitingRoomDidDismiss(long gsDeputy);

    public native void nativeGPGSMatchDidStart(long gsDeputy, boolean hostPlayer);

    public native void nativeGPGSOpponentDidDisconnect(long gsDeputy);

    public native void nativeGPGSMatchDidFail(long gsDeputy);

    public native void nativeGPGSDidFailDuringFindMatch(long gsDeputy);

    public native void nativeGPGSDidFindMatch(long gsDeputy);

    // Invitation protocol
    public native void nativeGPGSDidReceiveInvitation(long gsDeputy, String invitationId);

    public native void nativeGPGSDidAcceptInvitation(long gsDeputy);

    public native void nativeGPGSDidReceiveDataFromOpponent(long gsDeputy, byte[] data);

    public native void nativeGPGSSendDataDidFail(long gsDeputy);

    // Leaderboard protocol returns to callbacks delegate
    public native void nativeGPGSDidFailToLoadLeaderboardData(long gsDeputy);

    /**
     * Placement -1 with score 0 is what loadPlayerScore sends when the server has no score for the
     * player.
     */
    public native void nativePlayerScoreDidLoad(long gsDeputy, String leaderboardId, long scoreLong, long placement);

    public native void nativePlayerScoreDidFailToLoad(long gsDeputy);

    /**
     * Placement -1 marks a score with no confirmed rank, as sent by sendScore and by failed or
     * mismatched read-backs.
     */
    public native void nativeScoreDidUpdate(long gsDeputy, String leaderboardCategory, long scoreLong, long placement);

    /**
     * The error is an ADGooglePlayGameServicesError ordinal; every call site in this class passes
     * GENERIC.
     */
    public native void nativeScoreUpdateDidFail(long gsDeputy, int error);

    public native void nativePlayerDidLogin(long gsDeputy);

    public native void nativePlayerDidLogout(long gsDeputy);

    public native void nativePlayerLoginDidFail(long gsDeputy, int error);

    public native void nativeGPGSDidLoadPlayerNormalPhoto(long gsDeputy, Bitmap bitmap);

    public native void nativeGPGSDidLoadPlayerSmallPhoto(long gsDeputy, Bitmap bitmap);

    public native void nativeGPGSDidLoadOpponentNormalPhoto(long gsDeputy, Bitmap bitmap);

    public native void nativeGPGSDidLoadOpponentSmallPhoto(long gsDeputy, Bitmap bitmap);

    /**
     * Called once per score in a loaded page, with lastItem true only for the final entry.
     */
    public native void nativeGPGSDidLoadLeaderboardData(long gsDeputy, String categoryId, long placement, long score, String playerName, String playerID, boolean lastItem);

    /**
     * isUnlocked is true only for achievements in the unlocked state.
     */
    public native void nativeGPGSDidLoadAchievementData(long gsDeputy, String achievementId, String achievementName, String achievementDescription, boolean isUnlocked);

    public native void nativeAchievementDidUnlock(long gsDeputy, String achievementId);

    /**
     * The error is an ADGooglePlayGameServicesError ordinal: GENERIC for a failed request, NETWORK
     * when no achievements client is available.
     */
    public native void nativeAchievementUnlockDidFail(long gsDeputy, String achievementId, int error);

}
