package mireka.pop.store;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mireka.transmission.LocalMailSystemException;

/**
 * The messages of one user, one .eml file each, in arrival order by file name.
 */
public class Maildrop {
	static final String SUFFIX = ".eml";
	private final File dir;

	Maildrop(File dir) {
		this.dir = dir;
	}

	public MaildropAppender allocateAppender() throws LocalMailSystemException {
		return new MaildropAppender(dir);
	}

	/**
	 * The message files now in the maildrop, oldest first.
	 */
	public List<File> messages() {
		File[] files = dir.listFiles((d, name) -> name.endsWith(SUFFIX));
		List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
		list.sort((a, b) -> a.getName().compareTo(b.getName()));
		return list;
	}
}
