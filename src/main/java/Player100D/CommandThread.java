package Player100D;

import Common100D.Configuration;
import Common100D.HdlcInputStream;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/*
 * Command reception from the DM and periodic processing.
 */
public class CommandThread implements Runnable
{
	// Used to pass in visual elements etc...
	private MainFrame mainFrame;

	// Store configuration information and the input stream from the DM
	private Configuration configuration;
	/**
	 * This can be null, in which case run() skips reading but still does the periodic work.
	 */
	private HdlcInputStream hdlcInputStream;

	// Holder for received messages, don't reallocate every time
	private byte[] rxtxmessage;
	/**
	 * Only positive lengths are processed; zero or negative means no message this pass.
	 */
	private int rxtxmessageLength;

	/* Player status is sent to the DM every five seconds.
	 * This holds the time of the next send.
	 */
	private long message0x05checkTimer;

	/**
	 * Construct Runnable
	 * @param mainFrame
	 */
	public CommandThread(MainFrame mainFrame, Configuration configuration, HdlcInputStream hdlcInputStream)
	{
		// Save references to visual elements, configuration, and input stream
		this.mainFrame = mainFrame;
		this.configuration = configuration;
		this.hdlcInputStream = hdlcInputStream;

		// Inbound command data received into this array for processing; allocation once here vs. reallocating each time through
		// (frame size less 16 bytes)
		rxtxmessage = new byte[configuration.hdlcMaxFrameSize-16];
	}

	/**
	 * Wait for DM to communicate and process incoming messages
	 */
	public void run()
	{
		// Run indefinitely...
		while(true)
		{
			// Check for messages from the DM...
			if (hdlcInputStream!=null) {
				// Read next message off the line, remembering the length.
				rxtxmessageLength = hdlcInputStream.read(rxtxmessage);

				// If a good message...
				if (rxtxmessageLength>=0&&rxtxmessageLength>0) {

					// DM sent the guide file
					if (Arrays.equals(hdlcInputStream.header1, new byte[] {0x04,0x00,0x00,0x00})) {
						// Process the message, returns true if guide data was received or updated
						boolean changed = mainFrame.guide.receivedMessage0x04(rxtxmessage,rxtxmessageLength);

						// If the guide data has changed, update the GUI content
						if (changed) {

							// Update the Main interface and/or show files found in current directory
							if (mainFrame.currentTabbedPaneSelection!=-1){
								// A selection of -1 means no tab is selected, so the table for tab
								// 0 is refreshed instead.
								mainFrame.guide.refreshTable(mainFrame.currentTabbedPaneSelection);
							}
							else {
								mainFrame.guide.refreshTable(0);
							}

							// On the first guide received from the DM, start the software upgrade
							if (!mainFrame.gotFirst0x04) {
								// This runs only if the very first 0x04 message reports a change,
								// because gotFirst0x04 is set after every 0x04 message whether or
								// not the guide changed.
								mainFrame.guide.softwareUpgrade();
							}
						}

						// Set the flag to show that we now have received the first 0x04 message
						mainFrame.gotFirst0x04 = true;
					}

					// Pass in update on upload status
					else if (Arrays.equals(hdlcInputStream.header1, new byte[] {0x16,0x00,0x00,0x00})) {
						// The upload status is the single payload byte at offset 14.
						mainFrame.addContent.addCompleted(rxtxmessage[14]);

						// Prevent client program from timing out
						mainFrame.guide.timer1=System.currentTimeMillis();
					}

					// Set the trusted content provider flag
					else if (Arrays.equals(hdlcInputStream.header1, new byte[] {0x18,0x00,0x00,0x00})) {
						// Any value other than 0 or 1 leaves trustedContentProvider unchanged.
						if (rxtxmessage[14]==1) {
							configuration.trustedContentProvider = true;
						}
						else if (rxtxmessage[14]==0) {
							configuration.trustedContentProvider = false;
						}
					}

					// DM response to the "create directory" command
					else if (Arrays.equals(hdlcInputStream.header1, new byte[] {0x1A,0x00,0x00,0x00})) {
						mainFrame.addContent.createXMLDir(hdlcInputStream.header2);
					}

					// Pass the information received from the DM on to the web page updater
					else if (Arrays.equals(hdlcInputStream.header1, new byte[] {0x1F,0x00,0x00,0x00})) {
						// Create string from the message payload
						String rxmessageString = "";
						// Java always supports "utf-8", so this catch does not fire in practice.
						try {
							// The payload starts at byte 14 of the received buffer, so the text is
							// bytes 14 through rxtxmessageLength-1.
							rxmessageString = new String(rxtxmessage,14,rxtxmessageLength-14,"utf-8");
							mainFrame.updateWebpages.collectInformation(rxmessageString);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

				}
			}

			// Send a message back to the Data Mover, but only at a regular interval:
			sendPlayerStatus();
			
			// See if there are any time-based events that need to be handled:
			mainFrame.guide.proceed();
			// These calls run on every loop pass, roughly every 200 ms, even when the stream is
			// null or nothing was received.
			mainFrame.addContent.proceed();
			mainFrame.updateWebpages.proceed();
			mainFrame.proceed();
			
			// Don't hog the processor:
			try {Thread.sleep(200);} catch (Exception ex) {System.err.println(ex);}
		}
	}

	/**
	 * Used every five seconds to send player status to the DataMover.
	 */
	private void sendPlayerStatus()
	{
		// Too soon?
		if (System.currentTimeMillis() < message0x05checkTimer) {
			// message0x05checkTimer starts at 0, so the first pass sends status at once. After
			// that the next send is due 5000 ms after the previous one, and the 200 ms sleep can
			// add up to one extra pass of delay.
			return;
		}
		// increment the timer
		message0x05checkTimer = System.currentTimeMillis() + 5000; // five seconds from now

		// Send a message back to the Data Mover:
		mainFrame.playerStatus();
	}
}
