package mireka.login;

/**
 * Checks a user name and password against the global users.
 */
public class GlobalUsersLoginSpecification {
	private GlobalUsers users;

	public void setUsers(GlobalUsers users) {
		this.users = users;
	}

	/**
	 * @return the user that logged in, or null if the name is unknown or the password wrong
	 */
	public GlobalUser authenticate(String username, String password) {
		GlobalUser user = users.lookup(new Username(username));
		if (user == null || user.getPassword() == null || !user.getPassword().equals(password)) {
			return null;
		}
		return user;
	}
}
