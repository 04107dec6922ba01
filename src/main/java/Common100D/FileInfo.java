package Common100D;

/*
 * One show of the guide or of a webpage.
 */
public class FileInfo
{
	// File ID, most significant byte first
	public byte[] fileID=new byte[6];
	public int userRating;
	public String title;
	public String description;
	// Length in seconds
	public int duration;
	// May be null
	public String link;
	// Full local path of the picture
	public String picture;
	// May be null
	public String keywords;
	// Full path of the media file
	public String fileName;

	/**
	 * The file ID as a number, 0 when there is none.
	 * @return
	 */
	public long fileIDinLong()
	{
		if (fileID==null) return 0;
		return Util.convertFileIDtoLong(fileID);
	}
}
