/*
 * Wraps a login name so that user lookups compare names by exact, case-sensitive string equality.
 */
package mireka.login;

/**
 * A login name.
 */
public class Username {
	private final String name;

	public Username(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		// A null name equals nothing, not even another null-named Username.
		return obj instanceof Username && name != null && name.equals(((Username) obj).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
