package gov.weltevel.startsimple.viewmodels.data;

/**
 * The current user's id, null when no one is signed in.
 */
public class UserId {
    public final String userId;

    public UserId(String userId) {
        this.userId = userId;
    }
}
