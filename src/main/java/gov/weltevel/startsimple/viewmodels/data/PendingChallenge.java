package gov.weltevel.startsimple.viewmodels.data;

/**
 * A challenge the user was sent to (null when none), and whether they joined it.
 */
public class PendingChallenge {
    public final String challengeId;
    public final boolean didJoin;

    public PendingChallenge(String challengeId, boolean didJoin) {
        this.challengeId = challengeId;
        this.didJoin = didJoin;
    }
}
