package fenbenix.pop.store;

import java.io.File;

import fenbenix.transmission.LocalMailSystemException;

public class MaildropRepository {
	public void setDir(File dir) {
	}

	public Maildrop borrowMaildrop(String name) throws LocalMailSystemException {
		return new Maildrop();
	}

	public void releaseMaildrop(Maildrop maildrop) {
	}
}
