package fenbenix.pop.store;

import fenbenix.transmission.LocalMailSystemException;

public class Maildrop {
	public MaildropAppender allocateAppender() throws LocalMailSystemException {
		return new MaildropAppender();
	}
}
