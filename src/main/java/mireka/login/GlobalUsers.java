package mireka.login;

import java.util.ArrayList;
import java.util.List;

/**
 * The users known to every service of the server.
 */
public class GlobalUsers {
	private final List<GlobalUser> users = new ArrayList<>();

	public void addUser(GlobalUser user) {
		users.add(user);
	}

	public GlobalUser lookup(Username username) {
		for (GlobalUser user : users) {
			if (username.equals(user.getUsername())) {
				return user;
			}
		}
		return null;
	}
}
