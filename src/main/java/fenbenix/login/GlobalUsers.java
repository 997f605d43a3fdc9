package fenbenix.login;

public class GlobalUsers {
	public void addUser(GlobalUser user) {
	}
}
