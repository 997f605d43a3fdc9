package mireka.pop.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one new message into a maildrop. The message is written to a temporary file and becomes
 * part of the maildrop only on commit, so a reader never sees half a message.
 */
public class MaildropAppender {
	private static long lastStamp;
	private final File dir;
	private final File tmp;
	private OutputStream out;

	MaildropAppender(File dir) {
		this.dir = dir;
		this.tmp = new File(dir, nextName() + ".tmp");
	}

	/** Names sort in arrival order and are never reused: they serve as the message's UIDL. */
	private static synchronized String nextName() {
		lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
		return String.format("%015d", lastStamp);
	}

	public OutputStream getOutputStream() throws IOException {
		if (out == null) {
			out = new FileOutputStream(tmp);
		}
		return out;
	}

	public void commit() throws IOException {
		getOutputStream().close();
		File target = new File(dir, tmp.getName().replace(".tmp", Maildrop.SUFFIX));
		if (!tmp.renameTo(target)) {
			throw new IOException("Cannot store message " + target);
		}
	}

	public void rollback() {
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		tmp.delete();
	}
}
