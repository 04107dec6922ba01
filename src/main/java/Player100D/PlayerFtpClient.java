package Player100D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

// FTP access to the dimension webpages, on Apache commons-net. Every call throws an IOException when the server refuses.
public class PlayerFtpClient
{
	private FTPClient ftp = new FTPClient();

	// Connect on port 21, in local passive mode
	public void openServer(String host) throws IOException
	{
		ftp.connect(host);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
		{
			String reply = ftp.getReplyString();
			ftp.disconnect();
			throw new IOException("FTP server refused the connection: " + reply);
		}
		ftp.enterLocalPassiveMode();
	}

	public void login(String user, String password) throws IOException
	{
		check(ftp.login(user, password), "login");
	}

	public void binary() throws IOException
	{
		check(ftp.setFileType(FTP.BINARY_FILE_TYPE), "binary mode");
	}

	public void cd(String dir) throws IOException
	{
		check(ftp.changeWorkingDirectory(dir), "cd " + dir);
	}

	// The whole file, read into memory; a FileNotFoundException when the server has no such file
	public InputStream get(String name) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		boolean ok = ftp.retrieveFile(name, bytes);
		if (!ok && (ftp.getReplyCode() == FTPReply.FILE_UNAVAILABLE))
			throw new FileNotFoundException("FTP get " + name + " refused: " + ftp.getReplyString().trim());
		check(ok, "get " + name);
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	// Store a text as a file, in UTF-8
	public void uploadString(String text, String name) throws IOException
	{
		check(ftp.storeFile(name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))), "upload " + name);
	}

	public void uploadFile(String localPath, String name) throws IOException
	{
		try (InputStream in = new FileInputStream(localPath))
		{
			check(ftp.storeFile(name, in), "upload " + name);
		}
	}

	public void deleteFile(String name) throws IOException
	{
		check(ftp.deleteFile(name), "delete " + name);
	}

	// Log out and disconnect; does nothing when not connected
	public void closeServer() throws IOException
	{
		if (!ftp.isConnected())
			return;
		try
		{
			ftp.logout();
		}
		finally
		{
			ftp.disconnect();
		}
	}

	// Turn a refusal (false from commons-net) into an IOException with the server's reply
	private void check(boolean ok, String what) throws IOException
	{
		if (!ok)
			throw new IOException("FTP " + what + " refused: " + ftp.getReplyString().trim());
	}
}
