package fenbenix.login;

public class Username {
	private final String name;

	public Username(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
