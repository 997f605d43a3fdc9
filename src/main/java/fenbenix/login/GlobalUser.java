package fenbenix.login;

public class GlobalUser {
	private Username username;
	private String password;

	public void setUsername(Username username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
