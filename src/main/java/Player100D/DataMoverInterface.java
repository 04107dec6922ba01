package Player100D;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.HdlcInputStream;
import Common100D.HdlcOutputStream;
import Common100D.Util;

import java.io.IOException;
import java.net.Socket;

/*
 * Establish connection in/out via TCP/IP.
 *
 * Output calls are synchronized.
 */
public class DataMoverInterface
{
	public HdlcInputStream hdlcInputStream;

	private Configuration configuration;
	private HdlcOutputStream hdlcOutputStream;
	private Socket clientSocket;

	/**
	 * Initialize connection to the Data Mover.
	 * @param socket
	 * @param configuration
	 */
	public DataMoverInterface (Socket socket, Configuration configuration) {
		// Initialize
		hdlcOutputStream=null;
		hdlcInputStream=null;

		// Get references
		clientSocket=socket;
		this.configuration=configuration;

		// Initialize sending and receiving of data through the socket (HDLC)
		try{
			// If either stream fails to open, the IOException is only printed and the failed
			// stream stays null. sendMessage then silently drops output while hdlcOutputStream is
			// null.
			hdlcOutputStream=new HdlcOutputStream(socket.getOutputStream(),configuration);
			hdlcInputStream=new HdlcInputStream(socket.getInputStream(),configuration,false);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Close connection, if it exists
	 */
	public void disconnect() {
		try{
			if (hdlcOutputStream!=null) {
				// Flushing before close pushes out any buffered frame. Setting the fields to null
				// makes later sends do nothing.
				hdlcOutputStream.flush();
				hdlcOutputStream.close();
				hdlcOutputStream=null;
			}
			if (hdlcInputStream!=null) {
				hdlcInputStream.close();
				hdlcInputStream=null;
			}
			// Closed on every call, even if the streams were already null from an earlier
			// disconnect.
			clientSocket.close();
		} catch (Exception ex) {System.err.println(ex);}
	}

	/**
	 * Send message via HDLC to the DM
	 * @param header1
	 * @param header2
	 * @param message
	 * @param messageOffset
	 * @param messageLength
	 */
	private synchronized void sendMessage(byte[] header1, byte[] header2, byte[] message, int messageOffset, int messageLength) {
		// Synchronized so that frames written from different threads do not interleave on the
		// stream.
		try {
			if (hdlcOutputStream!=null){
				hdlcOutputStream.write(header1,header2,configuration.ID,message,messageOffset,messageLength);
			}
		} catch (IOException e) {
			// The failure is only logged. The message is dropped and the caller is not told.
			System.err.println("DMInterface: is the DM alive? " + e);
		}
	}

	/**
	 * Send user rating based on thumbs up/down from the user
	 * @param fi
	 */
	public void sendMessage0x01(FileInfo fi){
		// New memory…
		byte[] message = new byte[1];
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		// Set message 0x01 values…
		header1[0]=0x01;header1[1]=0x00;header1[2]=0x00;header1[3]=0x00;
		// Bytes 0-3 of header2 are random, each from 0-255 stored as a signed byte. Bytes 4-9
		// carry the first six bytes of the file ID.
		for (int i=0;i<4;i++) header2[i]=(byte)(Math.random()*256);
		for (int i=4;i<10;i++) header2[i]=fi.fileID[i-4];
		// Only the low 8 bits of userRating are sent.
		message[0]=(byte)fi.userRating;

		// Send the message
		sendMessage(header1, header2, message, 0, 1);
	}

	/**
	 * Request guide information
	 */
	public void sendMessage0x03(){
		// New memory…
		byte[] message = new byte[100];
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		// Set message 0x03 values…
		header1[0]=0x03;header1[1]=0x00;header1[2]=0x00;header1[3]=0x00;
		// This request carries an all-zero header2 and an empty payload, so the 100-byte array is
		// not sent.
		for (int i=0;i<10;i++) header2[i]=0;

		// Send the message
		sendMessage(header1, header2, message, 0, 0);
	}

	/**
	 * Send the status of the player.
	 * @param playerStatus
	 */
	public void sendMessage0x05(byte playerStatus){
		// New memory…
		byte[] message = new byte[100];
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		// Set message 0x05 values…
		header1[0]=0x05;header1[1]=0x00;header1[2]=0x00;header1[3]=0x00;
		for (int i=0;i<10;i++) header2[i]=(byte)(Math.random()*256);
		message[0]=playerStatus;

		// Send the message
		sendMessage(header1, header2, message, 0, 1);
	}

	/**
	 * Send a file ID with a 4-byte value and a file name
	 * @param fi
	 * @param nptstart
	 * @param optionalFileExtension
	 */
	public void sendMessage0x06(FileInfo fi, long nptstart, String optionalFileExtension){
		// New memory…
		byte[] message = new byte[optionalFileExtension.getBytes().length+100];
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		// Set message 0x06 values…
		header1[0]=0x06;header1[1]=0x00;header1[2]=0x00;header1[3]=0x00;
		for (int i=0;i<4;i++) header2[i]=(byte)(Math.random()*256);
		for (int i=4;i<10;i++) header2[i]=fi.fileID[i-4];
		
		// 4-byte value, most significant byte first
		int iMessage=0;
		byte[] bytearrayNPTstart = new byte[4];
		// The value is split low byte first and then copied reversed, so the message is
		// big-endian. For example, 0x01020304 goes out as 01 02 03 04. Only the low 32 bits of
		// nptstart are sent.
		bytearrayNPTstart[0] = (byte) (nptstart & 0xFF);
		bytearrayNPTstart[1] = (byte) ((nptstart >> 8) & 0xFF);
		bytearrayNPTstart[2] = (byte) ((nptstart >> 16) & 0xFF);
		bytearrayNPTstart[3] = (byte) ((nptstart >> 24) & 0xFF);
		for (int i=0;i<4;i++) message[i] = bytearrayNPTstart[3-i];
		iMessage=4;
		
		// Optional parameter
		byte[] bytearrayFileExtension = optionalFileExtension.getBytes();
		// getBytes() uses the platform default charset.
		for(int i=0;i<bytearrayFileExtension.length;i++) message[i+iMessage]=bytearrayFileExtension[i];
		iMessage +=bytearrayFileExtension.length;
		
		// Carry NULL "\0" at end of optional parameter
		message[iMessage]=0;
		// The sent length is 4 value bytes, plus the extension bytes, plus 1 terminator. For
		// example, "mp4" gives 8.
		iMessage++;			

		// How much of message was used...
		sendMessage(header1, header2, message, 0, iMessage);
	}

	/**
	 * Request the DM to close
	 * @param playerExit
	 */
	public void sendMessage0x07(byte playerExit){
		// New memory…
		byte[] message = new byte[100];
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		// Set message 0x07 values…
		header1[0]=0x07;header1[1]=0x00;header1[2]=0x00;header1[3]=0x00;
		// header2 is all zero for this request, and playerExit is the single payload byte.
		for (int i=0;i<10;i++) header2[i]=0;
		message[0]=playerExit;

		// Send the message
		sendMessage(header1, header2, message, 0, 1);
	}

	/**
	 * Send message 0x0D (no payload) to the DM
	 */
	public void sendMessage0x0D() {
		// New memory…
		byte[] message = new byte[100];
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		// Set message 0x0D values…
		header1[0]=0x0D;header1[1]=0x00;header1[2]=0x00;header1[3]=0x00;
		for (int i=0;i<10;i++) header2[i]=0;
		
		// Send the message
		sendMessage(header1, header2, message, 0, 0);
	}

	/**
	 * Send a file ID with four NULL-terminated names
	 * @param fileID
	 * @param dirname
	 * @param url
	 * @param filename
	 * @param media_filename
	 */
	public void sendMessage0x15(long fileID, String dirname, String url, String filename, String media_filename) {
		// New memory…
		int messageLength = dirname.getBytes().length+url.getBytes().length+filename.getBytes().length+media_filename.getBytes().length;
		byte[] message = new byte[messageLength+100];
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		// Set message 0x15 values…
		header1[0]=0x15;header1[1]=0x00;header1[2]=0x00;header1[3]=0x00;

		for (int i=0;i<4;i++) header2[i]=(byte)(Math.random()*256);
		
		// Bytes 4-9 of header2 come from the first six bytes of the converted file ID.
		byte [] newTempFileID = Util.convertFileIDtoByteArray(fileID);
		for (int i=4;i<10;i++) header2[i]=newTempFileID[i-4];

		int iMessage=0;

		byte[] bytearray = dirname.getBytes();
		for(int i=0;i<bytearray.length;i++) message[i]=bytearray[i];
		iMessage+=bytearray.length;

		// Carry NULL "\0" at end of dirname
		message[iMessage]=0; 
		iMessage++;			

		bytearray = url.getBytes();
		for(int i=0;i<bytearray.length;i++) message[i+iMessage]=bytearray[i];
		iMessage+=bytearray.length;
		
		// Carry NULL "\0" at end of url
		message[iMessage]=0;
		iMessage++;	

		bytearray = filename.getBytes();
		for(int i=0;i<bytearray.length;i++) message[i+iMessage]=bytearray[i];
		iMessage+=bytearray.length;
		
		// Carry NULL "\0" at end of filename
		message[iMessage]=0;
		iMessage++;

		bytearray = media_filename.getBytes();
		for(int i=0;i<bytearray.length;i++) message[i+iMessage]=bytearray[i];
		iMessage+=bytearray.length;
		
		// Carry NULL "\0" at end of media_filename
		message[iMessage]=0;
		iMessage++;
		
		// How much of message was used...
		sendMessage(header1, header2, message, 0, iMessage);
	}

	/**
	 * Send the player ID to the DM
	 */
	public void sendMessage0x19() {
		// New memory…
		byte[] message = new byte[100];
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		// Set message 0x19 values…
		header1[0]=0x19;header1[1]=0x00;header1[2]=0x00;header1[3]=0x00;
		// No file ID here; all ten header2 bytes are random.
		for (int i=0;i<10;i++) header2[i]=(byte)(Math.random()*256);

		// Player ID in bytes 0-7 of message[], in reversed byte order
		for (int i=0;i<8;i++) message[i]=configuration.ID[7-i];

		// Send the message
		sendMessage(header1, header2, message, 0, 8);
	}

	/**
	 * Send a file ID to the Data Mover
	 * @param fileID
	 */
	public void sendMessage0x1B(byte[] fileID) {
		// New memory…
		byte[] message = new byte[100];
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		// Set message 0x1B values…
		header1[0]=0x1B;header1[1]=0x00;header1[2]=0x00;header1[3]=0x00;
		for (int i=0;i<4;i++) header2[i]=(byte)(Math.random()*256);
		// The file ID is used only in header2, and the payload length is 0.
		for (int i=4;i<10;i++) header2[i]=fileID[i-4];

		// Send the message
		sendMessage(header1, header2, message, 0, 0);
	}

	/**
	 * Send the player ID and a dimension name to the Data Mover
	 * @param dimName
	 */
	public void sendMessage0x1E(String dimName) {
		// New memory…
		int messageLength = dimName.getBytes().length;
		// 8 ID bytes plus 1 terminator beyond the name. For example, "abc" needs 12 bytes, and all
		// 12 are sent.
		byte[] message = new byte[messageLength+9];
		byte[] header1 = new byte[4];
		byte[] header2 = new byte[10];

		// Set message 0x1E values…
		header1[0]=0x1E;header1[1]=0x00;header1[2]=0x00;header1[3]=0x00;
		for (int i=0;i<10;i++) header2[i]=(byte)(Math.random()*256);

		// Player ID in bytes 0-7, in reversed byte order
		int iMessage=0;
		for (int i=0;i<8;i++) message[i]=configuration.ID[7-i];
		iMessage+=8;

		// Copy in the dimension name
		byte[] bytearray = dimName.getBytes();
		for(int i=0;i<bytearray.length;i++) message[i+iMessage]=bytearray[i];
		iMessage+=bytearray.length;

		// Carry NULL "\0" at end of dimension name
		message[iMessage]=0;				
		iMessage++;

		// Send the message
		sendMessage(header1, header2, message, 0, iMessage);
	}
}
