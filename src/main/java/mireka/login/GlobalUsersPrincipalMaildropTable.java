package mireka.login;

/**
 * Maps a logged in user to the maildrop that holds his mail: the maildrop has the user's name.
 */
public class GlobalUsersPrincipalMaildropTable {
	public String lookupMaildropName(GlobalUser user) {
		return user.getUsername().toString();
	}
}
