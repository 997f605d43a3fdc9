package fenbenix.login;

public class GlobalUsersLoginSpecification {
	public void setUsers(GlobalUsers users) {
	}
}
