package Common100D;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/*
 * Read messages from HDLC frames (see HdlcOutputStream for the frame).
 *
 * Frames with a bad CRC, too short, or too long for the caller's buffer are
 * dropped, and reading goes on with the next frame.
 */
public class HdlcInputStream
{
	// Headers of the last frame returned
	public byte[] header1;
	public byte[] header2;

	private InputStream in;
	// True when the 8 ID bytes follow header2 (frames from the player)
	private boolean framesCarryID;
	// Unescaped bytes of the frame being received (reused between calls)
	private byte[] frame;
	// A flag has been seen, so the bytes that follow are a frame
	private boolean inFrame;
	// The frame received so far: its length, a pending escape, too long to keep
	private int count;
	private boolean escape;
	private boolean tooLong;

	/**
	 * Read frames from a stream (the configuration is not needed for reading).
	 * @param in
	 * @param configuration
	 * @param framesCarryID
	 */
	public HdlcInputStream(InputStream in, Configuration configuration, boolean framesCarryID)
	{
		this.in=new BufferedInputStream(in);
		this.framesCarryID=framesCarryID;
		inFrame=false;
	}

	/**
	 * Take the bytes that have arrived and return the next good frame among them:
	 * header1 in buf[0..3], header2 in buf[4..13], payload from buf[14]. It does not
	 * wait: a frame that has not fully arrived is kept for the next call.
	 * @param buf
	 * @return 14 + payload length, 0 when no whole frame has arrived, or -1 at end of
	 * stream or on an error
	 */
	public int read(byte[] buf)
	{
		int idLength=framesCarryID?8:0;
		// Largest frame that fits buf: headers, ID, payload, CRC
		int limit=buf.length+idLength+2;
		if (frame==null || frame.length<limit) {
			frame=Arrays.copyOf(frame==null?new byte[0]:frame,limit);
		}

		try {
			while (in.available()>0) {
				int c=in.read();
				if (c<0) return -1;

				// A flag ends the frame (and starts the next one)
				if (c==HdlcOutputStream.FLAG) {
					boolean complete=inFrame && !escape && !tooLong && count>0;
					int frameLength=count;
					inFrame=true;
					count=0;
					escape=false;
					tooLong=false;
					if (complete) {
						int length=deliver(buf,frameLength,idLength);
						if (length>0) return length;
					}
					continue;
				}
				if (!inFrame || tooLong) continue;

				// Undo the escaping
				if (c==HdlcOutputStream.ESCAPE) {
					escape=true;
					continue;
				}
				if (escape) {
					c^=0x20;
					escape=false;
				}

				// Stop storing once the frame cannot fit
				if (count==limit) tooLong=true;
				else frame[count++]=(byte)c;
			}
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	/**
	 * Check a complete frame and copy it out; 0 if it is dropped.
	 */
	private int deliver(byte[] buf, int count, int idLength)
	{
		// Too short for headers, ID and CRC
		if (count<14+idLength+2) return 0;

		// CRC, low byte first
		int crc=HdlcOutputStream.crc16(frame,0,count-2);
		if ((frame[count-2]&0xFF)!=(crc&0xFF) || (frame[count-1]&0xFF)!=((crc>>8)&0xFF)) return 0;

		int payloadLength=count-2-14-idLength;
		header1=Arrays.copyOfRange(frame,0,4);
		header2=Arrays.copyOfRange(frame,4,14);
		System.arraycopy(frame,0,buf,0,14);
		System.arraycopy(frame,14+idLength,buf,14,payloadLength);
		return 14+payloadLength;
	}

	public void close() throws IOException
	{
		in.close();
	}
}
