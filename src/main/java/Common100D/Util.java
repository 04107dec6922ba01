package Common100D;

/*
 * Conversions of the 6-byte file IDs.
 */
public class Util
{
	/**
	 * The low 6 bytes of a file ID, most significant first.
	 * @param fileID
	 * @return
	 */
	public static byte[] convertFileIDtoByteArray(long fileID)
	{
		byte[] bytes=new byte[6];
		for (int i=0;i<6;i++) bytes[i]=(byte)(fileID>>>(8*(5-i)));
		return bytes;
	}

	/**
	 * The file ID in the first 6 bytes, most significant first (bytes are unsigned).
	 * @param fileID
	 * @return
	 */
	public static long convertFileIDtoLong(byte[] fileID)
	{
		long value=0;
		for (int i=0;i<6;i++) value=(value<<8)|(fileID[i]&0xFF);
		return value;
	}
}
