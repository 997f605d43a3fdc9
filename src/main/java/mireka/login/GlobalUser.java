package mireka.login;

/**
 * A user who may log in to the POP server, with the password the login is checked against.
 */
public class GlobalUser {
	private Username username;
	private String password;

	public Username getUsername() {
		return username;
	}

	public void setUsername(Username username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
