package mireka.pop.store;

import java.io.File;

import mireka.transmission.LocalMailSystemException;

/**
 * The maildrops of all users: one folder each, named after the maildrop, under the repository's
 * folder.
 */
public class MaildropRepository {
	private File dir;

	public void setDir(File dir) {
		this.dir = dir;
	}

	public Maildrop borrowMaildrop(String name) throws LocalMailSystemException {
		File maildropDir = new File(dir, name);
		if (!maildropDir.isDirectory() && !maildropDir.mkdirs()) {
			throw new LocalMailSystemException("Cannot create maildrop " + maildropDir);
		}
		return new Maildrop(maildropDir);
	}

	/**
	 * A maildrop holds nothing open between calls: each message lands as a whole file when its
	 * appender commits, and a POP session works on the files present when it logged in.
	 */
	public void releaseMaildrop(Maildrop maildrop) {
	}
}
