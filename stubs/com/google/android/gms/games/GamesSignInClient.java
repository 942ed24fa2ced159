// Stand-in for Play Games Services v2 (served by no registry here; a sign-in service and a game server).
// One local player, signed in; written from this project's callers, with only what they use.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

// The local player is signed in, unless a test's own call has the player decline the sign-in
// prompt: the sign-in then completes, unauthenticated.
public class GamesSignInClient {
    private static boolean promptDeclined = false;

    /**
     * A test hook that Play Games itself does not have.
     */
    public static void setPromptDeclined(boolean declined) {
        promptDeclined = declined;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(!promptDeclined));
    }

    public Task<AuthenticationResult> signIn() {
        return Tasks.forResult(new AuthenticationResult(!promptDeclined));
    }
}
