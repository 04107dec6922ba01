package Common100D;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.LinkedBlockingQueue;

/*
 * Log file written by its own thread.
 *
 * logEvent only queues the line, so callers never wait on the disk.
 */
public class Log implements Runnable
{
	private static final DateTimeFormatter STAMP=DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private String file;
	private boolean append;
	private LinkedBlockingQueue<String> lines=new LinkedBlockingQueue<String>();

	/**
	 * Log to a file, appending or starting it anew.
	 * @param file
	 * @param append
	 */
	public Log(String file, boolean append)
	{
		this.file=file;
		this.append=append;
	}

	/**
	 * Queue a time-stamped line; never blocks (the queue is unbounded).
	 * @param text
	 */
	public void logEvent(String text)
	{
		lines.offer(LocalDateTime.now().format(STAMP)+" "+text);
	}

	/**
	 * Write the queued lines to the file as they come, forever.
	 */
	public void run()
	{
		// Open the file; if it fails, lines are still taken so the queue stays small
		BufferedWriter writer=null;
		try {
			writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,append),StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("Log: could not open "+file+": "+e);
		}

		while (true) {
			String line;
			try {
				line=lines.take();
			} catch (InterruptedException e) {
				return;
			}
			if (writer!=null) {
				try {
					writer.write(line);
					writer.newLine();
					writer.flush();
				} catch (IOException e) {
					System.err.println("Log: could not write "+file+": "+e);
				}
			}
		}
	}
}
