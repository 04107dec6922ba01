package Common100D;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 * Write messages as HDLC frames.
 *
 * Frame: 0x7E, header1 (4), header2 (10), ID (8, optional), payload, CRC-16, 0x7E.
 * 0x7E and 0x7D between the flags go out as 0x7D, byte XOR 0x20.
 */
public class HdlcOutputStream
{
	static final int FLAG=0x7E;
	static final int ESCAPE=0x7D;

	private OutputStream out;

	/**
	 * Write frames to a stream (the configuration is not needed for writing).
	 * @param out
	 * @param configuration
	 */
	public HdlcOutputStream(OutputStream out, Configuration configuration)
	{
		this.out=out;
	}

	/**
	 * Write one whole frame and flush it.
	 * @param header1
	 * @param header2
	 * @param ID null for no ID
	 * @param message
	 * @param offset
	 * @param length
	 * @throws IOException
	 */
	public void write(byte[] header1, byte[] header2, byte[] ID, byte[] message, int offset, int length) throws IOException
	{
		// Unescaped contents, over which the CRC runs
		ByteArrayOutputStream content=new ByteArrayOutputStream(24+length);
		content.write(header1,0,4);
		content.write(header2,0,10);
		if (ID!=null) content.write(ID,0,8);
		content.write(message,offset,length);
		byte[] data=content.toByteArray();
		int crc=crc16(data,0,data.length);

		// Build the frame, escaping everything between the flags
		ByteArrayOutputStream frame=new ByteArrayOutputStream(data.length+data.length/8+8);
		frame.write(FLAG);
		for (byte b : data) putEscaped(frame,b&0xFF);
		// CRC low byte first
		putEscaped(frame,crc&0xFF);
		putEscaped(frame,(crc>>8)&0xFF);
		frame.write(FLAG);

		// One write per frame, then push it out
		frame.writeTo(out);
		out.flush();
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	public void close() throws IOException
	{
		out.close();
	}

	/**
	 * Add a byte, escaped if it is a flag or an escape.
	 */
	private static void putEscaped(ByteArrayOutputStream frame, int b)
	{
		if (b==FLAG || b==ESCAPE) {
			frame.write(ESCAPE);
			frame.write(b^0x20);
		}
		else frame.write(b);
	}

	/**
	 * HDLC FCS-16 (CRC-16/X-25): reflected poly 0x8408, init 0xFFFF, final XOR 0xFFFF.
	 */
	static int crc16(byte[] data, int offset, int length)
	{
		int crc=0xFFFF;
		for (int i=offset;i<offset+length;i++) {
			crc^=data[i]&0xFF;
			for (int bit=0;bit<8;bit++) {
				if ((crc&1)!=0) crc=(crc>>>1)^0x8408;
				else crc>>>=1;
			}
		}
		return crc^0xFFFF;
	}
}
