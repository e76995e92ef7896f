/*
 * Stand-in for ftp4j's FTPClient (ftp4j is not served by any reachable
 * registry): only the members that MainActivity calls, handing the FTP work on
 * to Apache Commons Net in passive mode. Each call that the server refuses
 * throws an IOException with the server's reply.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {

	public static final int TYPE_BINARY = FTP.BINARY_FILE_TYPE;

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

	public void connect(String host, int port) throws IOException {
		ftp.connect(host, port);
		ftp.enterLocalPassiveMode();
		check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
	}

	public void login(String user, String password) throws IOException {
		check(ftp.login(user, password));
	}

	public void setType(int type) throws IOException {
		check(ftp.setFileType(type));
	}

	public void changeDirectory(String path) throws IOException {
		check(ftp.changeWorkingDirectory(path));
	}

	/**
	 * Stores the file under its name in the current directory. An interrupt of
	 * the calling thread stops the transfer between two blocks and reports it
	 * as aborted.
	 */
	public void upload(File file, FTPDataTransferListener listener)
			throws IOException {
		boolean aborted = false;
		try (InputStream in = new FileInputStream(file)) {
			OutputStream out = ftp.storeFileStream(file.getName());
			check(out != null);
			listener.started();
			byte[] buffer = new byte[8192];
			int n;
			while (!(aborted = Thread.currentThread().isInterrupted())
					&& (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				listener.transferred(n);
			}
			out.close();
			check(ftp.completePendingCommand());
		} catch (IOException e) {
			listener.failed();
			throw e;
		}
		if (aborted) {
			listener.aborted();
			throw new IOException("Upload aborted");
		}
		listener.completed();
	}

	public void disconnect(boolean sendQuitCommand) throws IOException {
		if (sendQuitCommand) {
			ftp.logout();
		}
		ftp.disconnect();
	}

	/**
	 * A refused reply throws IOException here; ftp4j throws its own FTPException instead.
	 */
	private void check(boolean ok) throws IOException {
		if (!ok) {
			throw new IOException(ftp.getReplyString());
		}
	}
}
