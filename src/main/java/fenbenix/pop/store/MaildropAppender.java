package fenbenix.pop.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MaildropAppender {
	public OutputStream getOutputStream() throws IOException {
		return new ByteArrayOutputStream();
	}

	public void commit() throws IOException {
	}

	public void rollback() {
	}
}
