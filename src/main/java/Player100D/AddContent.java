/*
 * Runs a modal Swing dialog that collects a media file, a thumbnail picture and metadata, checks
 * them, and then drives a two-step exchange through dmInterface. Pressing Add runs checkValidity,
 * which stores the field values in instance fields, sends the first request and moves
 * addContentState from 0 to 1. createXMLDir takes the fileID reply, makes a per-media directory,
 * copies the picture, writes an XML metadata file, sends the second request and moves to state 2.
 * addCompleted takes the final status and returns to state 0. proceed must be called repeatedly
 * from outside, because it is the only method that compares the clock with the two deadlines.
 */
package Player100D;

import Common100D.Configuration;
import Common100D.Util;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.MaskFormatter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class AddContent {

	/**
	 * Read in createXMLDir for defaultFilePath, the folder under which each media directory is
	 * created.
	 */
	private Configuration configuration;
	/**
	 * Outgoing channel for both requests of the add sequence; replies come back through
	 * createXMLDir and addCompleted.
	 */
	private DataMoverInterface dmInterface;
	
	/**
	 * Every public entry point checks this value first, so a late or repeated reply is ignored
	 * unless the dialog is waiting for it.
	 */
	private int addContentState = 0;
	// 0 = default state
	// 1 = step one of two completed, now waiting for fileID
	// 2 = step two of two completed, now waiting for dm to generate the container file
	
	private JDialog addContentDialog;
	/**
	 * The text fields are rebuilt each time a fresh dialog is created, so they hold nothing
	 * between dialogs.
	 */
	private JTextField mediaFileTextfield,pictureTextfield,titleTextfield,descriptionTextfield,hyperLinkTextfield,keywordsTextfield;
	private JTextField addProgressTextfield;
	/**
	 * Both fields use fixed masks, so their text always contains the separators and shows spaces
	 * for digits not yet typed.
	 */
	private JFormattedTextField durationTextfield,expirationTextfield;
	private JFileChooser openFileChooser = new JFileChooser();
	private JButton cancelButton,addButton;
	
	/**
	 * Filled by checkValidity, then read by createXMLDir once the fileID arrives, so these values
	 * must not change between the two steps.
	 */
	private String mediaFile,pictureFile,title,description,hyperlink,keywords;
	/**
	 * fileSize is in bytes, expiration in milliseconds since the epoch, and fileID comes from the
	 * reply bytes.
	 */
	private long fileSize,expiration,fileID;
	/**
	 * Duration in seconds, for example 01:30:00 gives 5400.
	 */
	private int duration;
	/**
	 * Set in createXMLDir: mediaDir ends with a path separator, and mediaFileWithoutPath is the
	 * base name, possibly with a random suffix.
	 */
	private String mediaDir,mediaFileWithoutPath;
	/**
	 * Absolute deadlines in milliseconds, set when states 1 and 2 are entered and compared with
	 * the clock only in proceed.
	 */
	private long timer1,timer2;
	
	public AddContent(Configuration configuration, DataMoverInterface dmInterface)
	{
		this.configuration = configuration;
		this.dmInterface = dmInterface;
		addContentState = 0;
	}
	
	public void proceed()
	{
		// A timeout only counts while the matching wait is active; once a reply moves the state
		// on, the old deadline is ignored.
		if ((addContentState == 1)&&(System.currentTimeMillis() > timer1))
		{
			// The state is reset before the message box is shown, so the Add button is usable
			// again as soon as the user closes the error.
			addContentDefaultState();
			String dialogTitle = "Failed to get fileID from DM";
			String messageToBeDisplayed = "Could not add content. NCC may be out of service."; 
			JOptionPane.showMessageDialog(addContentDialog, messageToBeDisplayed, dialogTitle,
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The deadline for state 2 is ten minutes, set in createXMLDir, much longer than the
		// twenty seconds allowed for getting the fileID.
		if ((addContentState == 2)&&(System.currentTimeMillis() > timer2))
		{
			addContentDefaultState();
			String dialogTitle = "Failed to generate container file";
			String messageToBeDisplayed = "Dm has not created the container file in time"; 
			JOptionPane.showMessageDialog(addContentDialog, messageToBeDisplayed, dialogTitle,
				JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	public void createAndShowAddContentDialog()
	{
		// No new dialog is built while an add is in progress, or while the current dialog is still
		// visible, so a second click cannot discard a pending sequence.
		if ((addContentState != 0) || ((addContentDialog != null) && addContentDialog.isShowing()))
			return;
		
		addContentDialog = new JDialog();
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addContentDialog.getContentPane().add(mainPanel);
		
		JPanel mediaFilePanel = new JPanel();
		JLabel mediaFileLabel = new JLabel("Media File:",SwingConstants.LEFT);
		mediaFilePanel.add(mediaFileLabel);
		mainPanel.add(mediaFilePanel);
		mediaFileTextfield = new JTextField(20);
		mediaFileTextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		mediaFilePanel.add(mediaFileTextfield);
		
		JButton mediaBrowseButton = new JButton("...");
		mediaFilePanel.add(mediaBrowseButton);
		mediaBrowseButton.setPreferredSize(new Dimension(25,20));
		mediaBrowseButton.setToolTipText("Browse");
		mediaBrowseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				mediaBrowseAction();				
			}
		});
		
		JPanel picturePanel = new JPanel();
		JLabel pictureLabel = new JLabel("Picture:",SwingConstants.LEFT);
		picturePanel.add(pictureLabel);
		mainPanel.add(picturePanel);
		pictureTextfield = new JTextField(20);
		pictureTextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		picturePanel.add(pictureTextfield);
		
		JButton pictureBrowseButton = new JButton("...");
		picturePanel.add(pictureBrowseButton);
		pictureBrowseButton.setPreferredSize(new Dimension(25,20));
		pictureBrowseButton.setToolTipText("Browse");
		pictureBrowseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				pictureBrowseAction();			
			}
		});
		
		JPanel titlePanel = new JPanel();
		JLabel titleLabel = new JLabel("Title:",SwingConstants.LEFT);
		titlePanel.add(titleLabel);
		mainPanel.add(titlePanel);
		titleTextfield = new JTextField(20);
		titleTextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		titlePanel.add(titleTextfield);
		
		JPanel descriptionPanel = new JPanel();
		JLabel descriptionLabel = new JLabel("Description:",SwingConstants.LEFT);
		descriptionPanel.add(descriptionLabel);
		mainPanel.add(descriptionPanel);
		descriptionTextfield = new JTextField(20);
		descriptionTextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		descriptionPanel.add(descriptionTextfield);
		
		JPanel durationPanel = new JPanel();
		JLabel durationLabel = new JLabel("Duration (hh:mm:ss) :",SwingConstants.LEFT);
		durationPanel.add(durationLabel);
		mainPanel.add(durationPanel);
		MaskFormatter durationFormat = null;
		try
		{
			// The mask makes an untouched field read "  :  :  ", which durationCheck rejects
			// because a blank token cannot be parsed as an integer.
			durationFormat = new MaskFormatter("##:##:##");
		}
		catch (ParseException parseException){}
		durationTextfield= new JFormattedTextField(durationFormat);
		durationTextfield.setPreferredSize(new Dimension(55,20));
		durationTextfield.setHorizontalAlignment(SwingConstants.CENTER);
		durationPanel.add(durationTextfield);
		
		JPanel hyperLinkPanel = new JPanel();
		JLabel hyperLinkLabel = new JLabel("Hyperlink:",SwingConstants.LEFT);
		hyperLinkPanel.add(hyperLinkLabel);
		mainPanel.add(hyperLinkPanel);
		hyperLinkTextfield = new JTextField(20);
		hyperLinkTextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		hyperLinkPanel.add(hyperLinkTextfield);
		
		JPanel expirationPanel = new JPanel();
		JLabel expirationLabel = new JLabel("Expiration (mm/dd/yyyy) :",SwingConstants.LEFT);
		expirationPanel.add(expirationLabel);
		mainPanel.add(expirationPanel);
		MaskFormatter expirationFormat = null;
		try
		{
			// An untouched field reads "  /  /    ", the exact pattern that expirationCheck treats
			// as empty.
			expirationFormat = new MaskFormatter("##/##/####");
		}
		catch (ParseException parseException){}
		expirationTextfield= new JFormattedTextField(expirationFormat);
		expirationTextfield.setPreferredSize(new Dimension(75,20));
		expirationTextfield.setHorizontalAlignment(SwingConstants.CENTER);
		expirationPanel.add(expirationTextfield);
		
		JPanel keywordsPanel = new JPanel();
		JLabel keywordsLabel = new JLabel("Keywords:",SwingConstants.LEFT);
		keywordsPanel.add(keywordsLabel);
		mainPanel.add(keywordsPanel);
		keywordsTextfield = new JTextField(20);
		keywordsTextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		keywordsPanel.add(keywordsTextfield);
				
		JPanel addProgressPanel = new JPanel();
		mainPanel.add(addProgressPanel);
		addProgressTextfield = new JTextField(30);
		addProgressTextfield.setHorizontalAlignment(SwingConstants.CENTER);
		// Disabled and read-only: the field only reports which step of the add sequence is
		// running.
		addProgressTextfield.setEditable(false);
		addProgressTextfield.setEnabled(false);
		addProgressTextfield.setText("Please start adding content.");
		addProgressPanel.add(addProgressTextfield);
				
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
		mainPanel.add(buttonPanel);
		addButton = new JButton("Add");
		buttonPanel.add(addButton);
		addButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{		
				// Guards against a second click while a sequence is already waiting for a reply.
				if (addContentState != 0)
					return;
				if (checkValidity() < 0) // some error has been shown to the user
				{
					// After a rejected check the dialog is returned to its idle look, even though
					// the state is already 0.
					addContentDefaultState();
					// return the dialog to default state
				}
				else
				{
					// Cancel and the window close box are disabled, so the user cannot dismiss the
					// dialog while a reply is expected.
					cancelButton.setEnabled(false);
					addButton.setEnabled(false);
					addContentDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					addContentDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					addProgressTextfield.setText("Step 1 of 2: Started adding, obtaining fileID.");
					// 20000 ms gives the fileID reply twenty seconds before proceed reports a
					// failure.
					timer1 = System.currentTimeMillis()+20000;
					dmInterface.sendMessage0x19();
					// State 1 is what lets createXMLDir act on the fileID reply; until it is set,
					// that method returns at once.
					addContentState = 1;
					// next state is when the ncc replies with the fileID
				}
			}
		});
		cancelButton = new JButton("Cancel");
		buttonPanel.add(cancelButton);
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelAddAction();
			}
		});
			
		// Hiding rather than disposing keeps the reference, but the check at the top of this
		// method only looks at isShowing, so the next call still builds a new dialog.
		addContentDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		addContentDialog.pack();
		// Because the dialog is modal, the setVisible(true) call below blocks this method until
		// the dialog is hidden.
		addContentDialog.setModal(true);
		addContentDialog.setTitle("100Dimensions Add Content");
		// Centres the dialog using the screen size held in MainFrame.SCREENSIZE and the packed
		// dialog size.
		addContentDialog.setLocation((MainFrame.SCREENSIZE.width - addContentDialog.getSize().width)/2,
		(MainFrame.SCREENSIZE.height - addContentDialog.getSize().height)/2);
		addContentDialog.setResizable(false);
		addContentDialog.setVisible(true);
	}
	
	private void mediaBrowseAction()
	{
		String fileNameIncludingFullPath = "";
		// Opens the chooser at whatever path is typed in the field; JFileChooser moves up from a
		// file, or from a path that does not exist, to a usable folder.
		openFileChooser.setCurrentDirectory(new File(mediaFileTextfield.getText()));
		int openFileChooserReturnValue = openFileChooser.showOpenDialog(addContentDialog);
		// Only approve fills the field. Cancel, which also covers closing the chooser, leaves the
		// field as it was. An error result falls through and writes the empty string.
		if (openFileChooserReturnValue == JFileChooser.APPROVE_OPTION)
		{
			fileNameIncludingFullPath = openFileChooser.getSelectedFile().getAbsolutePath();
		}
		else if (openFileChooserReturnValue == JFileChooser.CANCEL_OPTION)
		{
			return;
		}
		mediaFileTextfield.setText(fileNameIncludingFullPath);
	}
	
	private void pictureBrowseAction()
	{
		String fileNameIncludingFullPath = "";
		// Same flow as mediaBrowseAction, but for the picture field.
		openFileChooser.setCurrentDirectory(new File(pictureTextfield.getText()));
		int openFileChooserReturnValue = openFileChooser.showOpenDialog(addContentDialog);
		if (openFileChooserReturnValue == JFileChooser.APPROVE_OPTION)
		{
			fileNameIncludingFullPath = openFileChooser.getSelectedFile().getAbsolutePath();
		}
		else if (openFileChooserReturnValue == JFileChooser.CANCEL_OPTION)
		{
			return;
		}
		pictureTextfield.setText(fileNameIncludingFullPath);
	}
	
	/**
	 * Returns -1 for an empty path or a path that is not an existing regular file, and -2 when
	 * only the .mp4 suffix is missing; checkValidity treats -2 as a warning the user may accept.
	 */
	private int mediaFileCheck(String mediaFileName)
	{
		// this function only does sanity check on the media file field
		// it does not check for valid mp4 file
		
		if (mediaFileName.equals(""))
			return -1;
		
		if (!(new File(mediaFileName).isFile()))
			return -1;
		
		// The suffix test is case-sensitive, so "clip.MP4" returns -2.
		if (!mediaFileName.endsWith(".mp4"))
			return -2;
		
		return 0;
	}
	
	// gives error if image is missing, not a .jpg or too large
	// return value of -2 (too small) should be treated as warning by user
	private int pictureCheck(String pictureFileName)
	{
		if (pictureFileName.equals(""))
			return -1;
		
		if (!(new File(pictureFileName).isFile()))
			return -1;
		
		// As with media files, the suffix check is case-sensitive, but here a wrong suffix is a
		// hard -1 rather than a warning.
		if (!pictureFileName.endsWith(".jpg"))
			return -1;
		
		ImageIcon imageIcon = new ImageIcon(pictureFileName);
		
		// Accepted sizes are 100 to 170 pixels wide and 50 to 100 pixels high. For example, 160x90
		// gives 0, 180x90 gives -1 and 80x90 gives -2.
		if ( (imageIcon.getIconWidth()>170) | 
				(imageIcon.getIconHeight()>100))
			return -1;
		
		if ( (imageIcon.getIconWidth()<100) | 
				(imageIcon.getIconHeight()<50))
			return -2;
		
		return 0;
	}
	
	/**
	 * On success this method also stores the parsed date in the expiration field, so it must run
	 * before createXMLDir reads that field.
	 */
	private int expirationCheck(String expirationString)
	{
		// 0 = success
		// -1 = invalid expiration input
		// -2 = empty expiration input
		
		Date newDate = null;
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		// This is the text of an untouched masked field, meaning nothing was entered.
		if (expirationString.matches("  /  /    "))
			return -2;
		
		int i = 0;
		int month=0,day=0,year=0;
		StringTokenizer st = new StringTokenizer(expirationString,"/");
		// The tokens are read in order as month, day and year; any token with a blank digit, such
		// as "1 ", throws NumberFormatException and returns -1.
		while (st.hasMoreTokens())
		{
			try
			{	
				if (i==0)
				{
					month = Integer.parseInt(st.nextToken());
					if (month > 12)
						return -1;
					i++;
				}
				else if (i==1)
				{
					day = Integer.parseInt(st.nextToken());
                    i++;
				}
				else
				{
					year = Integer.parseInt(st.nextToken());
					
					// calendar months are zero based
					GregorianCalendar cal = new GregorianCalendar(year,month-1,1);
					// The day can only be checked once the year is known, because month length
					// depends on it: 02/29 passes for a leap year, and 02/30 always fails.
					if (day > cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH))
						return -1;
				}
			}
			catch (NumberFormatException ex) 
			{
				return -1;
			}
		}
		try
		{
			newDate = df.parse(expirationString);
		}
		catch (ParseException parseException){}
		// A date earlier than the current moment is rejected, so an expiry in the past cannot be
		// stored.
		if (newDate.before(new Date()))
			return -1;
		expiration = newDate.getTime();
		return 0;
	}
	
	/**
	 * Returns -1 for a bad or zero duration, -2 when the average bit rate is above 2,000,000
	 * bits/s and -3 when it is below 400,000 bits/s. It uses fileSize, which checkValidity sets
	 * before calling this method.
	 */
	private int durationCheck(String durationString)
	{	
		// returns 0 if duration is error free
		// returns -1 if duration is invalid
		// returns -2 if compression level is too low
		// returns -3 if compression level is too high
		
		int hours = 0, minutes = 0, seconds = 0;
		int i = 0;
		StringTokenizer st = new StringTokenizer(durationString,":");
		// Hours are not limited, while minutes and seconds must be 59 or less. The loop stops
		// after the third token.
		while (st.hasMoreTokens())
		{
			try
			{	
				if (i==0)
				{
					hours = Integer.parseInt(st.nextToken());
					i++;
				}		
				else if (i==1)
				{
					minutes = Integer.parseInt(st.nextToken());
					if (minutes>59)
						return -1;
                    i++;
				}		
				else
				{
					seconds = Integer.parseInt(st.nextToken());
					if (seconds > 59)
						return -1;
					break;
				}
			}
			catch (NumberFormatException ex) 
			{
				return -1;
			}
		}
		duration = 3600*hours+60*minutes+seconds;
		// A zero duration is rejected here, before it can be used as a divisor below.
		if (duration == 0)
			return -1;
        // Average bits per second over the whole file. For example, a 900,000,000-byte file at
        // 5400 s gives 7,200,000,000 / 5400 = 1,333,333, which returns 0.
        long dataRate = fileSize*8/duration;
        if(dataRate > 2000000L)
        	return -2;
        if(dataRate < 400000L)
        	return -3;
        return 0;
	}
	
	private void cancelAddAction()
	{
		// The dialog is hidden before the reference is dropped, so createAndShowAddContentDialog
		// builds a new one on the next call.
		addContentDialog.setVisible(false);
		addContentDialog = null;
		// so that next time user presses add content button, a fresh dialog appears
	}
	
	/**
	 * Undoes everything the Add handler changed and sets the state back to 0; proceed,
	 * addCompleted and the Add handler all use it to return to idle.
	 */
	private void addContentDefaultState()
	{
		addButton.setEnabled(true);
		cancelButton.setEnabled(true);
		addContentDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		addContentDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		addProgressTextfield.setText("Please start adding content.");
		addContentState = 0;
	}
	/**
	 * The checks run in a fixed order: media, picture, title, description, duration, hyperlink,
	 * expiration, keywords. The first failure or declined warning focuses and selects its field
	 * and returns -1. Each check also copies its field into an instance field for later use by
	 * createXMLDir.
	 */
	private int checkValidity()
	{
		// this function will give GUI error messages and return codes that indicate what happened
		// return codes are:
		// -1 	if fatal error has occurred
		// 0	if everything was okay and checks passed
		
		mediaFile = mediaFileTextfield.getText();
		int mediaFileReturnValue = mediaFileCheck(mediaFile); 
		if (mediaFileReturnValue == -1)
		{
			String errorDialogTitle = "Media File Error";
			String messageToBeDisplayed = "Unable to load the specified media file. Please make sure the file path and name are correct."; 
			JOptionPane.showMessageDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.ERROR_MESSAGE);
			mediaFileTextfield.grabFocus();
			mediaFileTextfield.selectAll();
			return -1;
		}	
		else if (mediaFileReturnValue == -2)
		{
			String errorDialogTitle = "Media File Warning";
			String messageToBeDisplayed = "The specified media file is not an .mp4. Do you wish to continue?";
			int result = JOptionPane.showConfirmDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.YES_OPTION)
			{
				mediaFileTextfield.grabFocus();
				mediaFileTextfield.selectAll();
				return -1;
			}
		}
		// The size is read only after the media check passes, because durationCheck needs it to
		// compute the bit rate.
		fileSize = new File(mediaFile).length();
	
		pictureFile = pictureTextfield.getText();
		int pictureReturnValue = pictureCheck(pictureFile);	
		if (pictureReturnValue == -1)
		{
			String errorDialogTitle = "Picture Error";
			String messageToBeDisplayed = "The specified picture either does not exist \r\n" +
			" or is larger than the required size(160 pixels * 90 pixels)" ; 
			JOptionPane.showMessageDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.ERROR_MESSAGE);
			pictureTextfield.grabFocus();
			pictureTextfield.selectAll();
			return -1;	
		}
		else if (pictureReturnValue == -2)
		{
			String errorDialogTitle = "Picture Warning";
			String messageToBeDisplayed = "The specified picture is too small. Do you wish to continue?"; 
			int result = JOptionPane.showConfirmDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.YES_OPTION)
			{
				pictureTextfield.grabFocus();
				pictureTextfield.selectAll();
				return -1;
			}
		}
		title = titleTextfield.getText();
		// matches("") is true only for a completely empty string, so a title made only of spaces
		// is accepted.
		if (title.matches(""))
		{
			String errorDialogTitle = "Title Error";
			String messageToBeDisplayed = "No title specified."; 
			JOptionPane.showMessageDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.ERROR_MESSAGE);
			titleTextfield.grabFocus();
			titleTextfield.selectAll();
			return -1;
		}
		description = descriptionTextfield.getText();
		if (description.matches(""))
		{
			String errorDialogTitle = "Description Error";
			String messageToBeDisplayed = "No description specified."; 
			JOptionPane.showMessageDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.ERROR_MESSAGE);
			descriptionTextfield.grabFocus();
			descriptionTextfield.selectAll();
			return -1;
		}
				
		// returns 0 if duration is error free
		// returns -1 if duration is invalid
		// returns -2 if compression level is too low
		// returns -3 if compression level is too high

		int durationReturnValue = durationCheck(durationTextfield.getText());
		if (durationReturnValue == -1)
		{
			String errorDialogTitle = "Duration Error";
			String messageToBeDisplayed = "Please select duration in proper format(hh:mm:ss)."; 
			JOptionPane.showMessageDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.ERROR_MESSAGE);
			durationTextfield.grabFocus();
			durationTextfield.selectAll();
			return -1;
		}
		else if (durationReturnValue == -2)
		{
			String errorDialogTitle = "Duration Error";
			String messageToBeDisplayed = "Compression not optimized for distribution. \r\n" +
				" Optimum compression is between 400KBits/sec and 2MBits/sec. \r\n" +
				"Please recompress.";
			JOptionPane.showMessageDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.ERROR_MESSAGE);
			durationTextfield.grabFocus();
			durationTextfield.selectAll();
			return -1;
		}
		else if (durationReturnValue == -3)
		{
			String errorDialogTitle = "Duration Warning";
			String messageToBeDisplayed = "The media seems to be too compressed. Do you wish to continue?"; 
			int result = JOptionPane.showConfirmDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.YES_OPTION)
			{
				durationTextfield.grabFocus();
				durationTextfield.selectAll();
				return -1;
			}
		}
				
		hyperlink = hyperLinkTextfield.getText();
		if (hyperlink.matches(""))
		{
			String errorDialogTitle = "Hyperlink Warning";
			String messageToBeDisplayed = "No hyperlink found. Do you wish to continue?"; 
			int result = JOptionPane.showConfirmDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.YES_OPTION)
			{
				hyperLinkTextfield.grabFocus();
				hyperLinkTextfield.selectAll();
				return -1;
			}
		}
		else
		{
			if (!hyperlink.startsWith("http://"))
			{
				String errorDialogTitle = "Hyperlink Error";
				String messageToBeDisplayed = "Please specify a valid hyperlink that starts with \"http://\""; 
				JOptionPane.showMessageDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.ERROR_MESSAGE);
				hyperLinkTextfield.grabFocus();
				hyperLinkTextfield.selectAll();
				return -1;
			}
		}
		
		int expirationReturnValue = expirationCheck(expirationTextfield.getText());
		if(expirationReturnValue == -1)
		{
			String errorDialogTitle = "Expiration Date Error";
			String messageToBeDisplayed = "Please select proper expiration date(mm/dd/yyyy)."; 
			JOptionPane.showMessageDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
				JOptionPane.ERROR_MESSAGE);
			expirationTextfield.grabFocus();
			expirationTextfield.selectAll();
			return -1;
		}
		if(expirationReturnValue == -2)
		{
			String errorDialogTitle = "Expiration Warning";
			String messageToBeDisplayed = "No expiration date entered. \r\n" +
				" If you continue, a date will be selected for you. Do you wish to continue?"; 
			int result = JOptionPane.showConfirmDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.YES_OPTION)
			{
				expirationTextfield.grabFocus();
				expirationTextfield.selectAll();
				return -1;
			}
			
			// If the user accepts an empty expiration, both the field and the expiration value are
			// set to the fixed default date in that string.
			expirationTextfield.setValue("12/12/2100");
			Date newDate = null;
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			try
			{	
				newDate = df.parse("12/12/2100");
			}
			catch (ParseException parseException){}
			expiration = newDate.getTime();
		}

		keywords = keywordsTextfield.getText();
		// Empty keywords are allowed after a warning; the text is stored as typed.
		if (keywords.matches(""))
		{
			String errorDialogTitle = "Keywords Warning";
			String messageToBeDisplayed = "There are no keywords specified. Do you wish to continue?"; 
			int result = JOptionPane.showConfirmDialog(addContentDialog, messageToBeDisplayed, errorDialogTitle,
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.YES_OPTION)
			{
				keywordsTextfield.grabFocus();
				keywordsTextfield.selectAll();
				return -1;
			}
		}
		return 0;
	}

	// called when DM reports the result of the add, status 1 means success
	public void addCompleted(byte status)
	{
		// Only a status that arrives while state 2 is waiting is handled, so a late reply after a
		// timeout changes nothing.
		if (addContentState != 2)
			return;
		// Resetting first re-enables the buttons before any message box is shown.
		addContentDefaultState();
		if (status == 1)
		{
			String dialogTitle = "Add Content successful";
			String messageToBeDisplayed = "The content has been successfully added.\r\n" +
				"Do you wish to add more?"; 
			// After a success every field is cleared. Only an explicit No closes the dialog; Yes
			// or closing the message box keeps the empty dialog open for another entry.
			int result = JOptionPane.showConfirmDialog(addContentDialog, messageToBeDisplayed, dialogTitle,
					JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			pictureTextfield.setText("");
			mediaFileTextfield.setText("");
			hyperLinkTextfield.setText("");
			titleTextfield.setText("");
			descriptionTextfield.setText("");
			durationTextfield.setText("");
			expirationTextfield.setText("");
			keywordsTextfield.setText("");
			if (result == JOptionPane.NO_OPTION)
			{
				cancelAddAction();
			}
		}
		else
		{
			String dialogTitle = "Add Content failed";
			String messageToBeDisplayed = "The content could not be added."; 
			JOptionPane.showMessageDialog(addContentDialog, messageToBeDisplayed, dialogTitle,
					JOptionPane.ERROR_MESSAGE);
			// After a failure the dialog is always closed, so the next attempt starts with a new,
			// empty form.
			cancelAddAction();
		}
		
	}
		
	
	// receives header2 of the message carrying the fileID
	public void createXMLDir(byte[] header2)
	{
		// Acts only while state 1 waits for the fileID; the field values checked in the Add
		// handler are read here.
		if (addContentState != 1)
			return;
		
		// first, we verify if root dir already exists
		// if it does, we append a number to make it unique
		
		int filenameExtension = 0;
		
		byte[] fileIDBytes = new byte[6];
		// Copies header2[4] to header2[9] into fileIDBytes[0] to [5] in the same order. For
		// example, when i is 0, header2[9] goes to fileIDBytes[5].
		for(int i=0;i<6;i++)
			fileIDBytes[5-i] = header2[9-i];
		fileID = Util.convertFileIDtoLong(fileIDBytes);
		
		int startIndex = 0;
		// startIndex is -1 when the path has no separator, so the substring below starts at the
		// first character.
		if (Configuration.isLinux())
			startIndex = mediaFile.lastIndexOf("/");
		else
			startIndex = mediaFile.lastIndexOf("\\");
		
		// The extension is cut at the last dot, so my.clip.mp4 gives my.clip. A name without a dot
		// is kept whole.
		int endIndex = mediaFile.lastIndexOf(".");
		// This also covers a dot in a folder name. For "/data/v1.2/clip", the last dot comes
		// before the last slash, so the whole name "clip" is kept.
		if (endIndex <= startIndex)
			endIndex = mediaFile.length();
		mediaFileWithoutPath = mediaFile.substring(startIndex+1,endIndex);		
		
		if (Configuration.isLinux())
			mediaDir = configuration.defaultFilePath+"/"+mediaFileWithoutPath+"/"; 
		else
			mediaDir = configuration.defaultFilePath+"\\"+mediaFileWithoutPath+"\\";
		
		File rootdir = new File(mediaDir);

		// When the directory already exists, up to ten random suffixes from 0 to 9999 are tried,
		// for example clip_4821. If all ten exist, an error line is printed and mediaDir keeps the
		// last candidate tried.
		if(rootdir.exists())
		{
			boolean dirIsUnique = false;
			for(int i=0;i<10;i++)
			{
				filenameExtension = (int)(10000*Math.random());
				String mediaFileWithoutPathAlt = mediaFileWithoutPath+"_"+filenameExtension;
				if (Configuration.isLinux())
					mediaDir = configuration.defaultFilePath+"/"+mediaFileWithoutPathAlt+"/";
				else
					mediaDir = configuration.defaultFilePath+"\\"+mediaFileWithoutPathAlt+"\\";
				
				rootdir = new File(mediaDir);
				if (!rootdir.exists())
				{
					// The base name is changed only when a free name is found, so the picture and
					// XML file names match the new directory.
					mediaFileWithoutPath = mediaFileWithoutPathAlt;
					dirIsUnique = true;
					break;
				}										
			}
			if (dirIsUnique == false)
			{
				System.err.println("could not find a unique directory name");
			}
			else
			{
				rootdir.mkdirs();
			}
		}
		else
		{
			rootdir.mkdirs();
		}
		
		String pictureFileNameWithoutPath= "";
		// The copy is named after the media base name, so the PICTURE element can refer to it by a
		// fixed name. A failed copy is ignored and the sequence goes on.
		if (!pictureFile.equals(""))
		{
			try
			{
				fileCopy(new File(pictureFile), new File(mediaDir+mediaFileWithoutPath+".jpg"));
			}
			catch (IOException ioException)
			{
			}
			pictureFileNameWithoutPath = mediaFileWithoutPath+".jpg";
		}
		
		try {		
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
		
			// The elements are appended here in a fixed order, which sets the child order of FILE
			// in the output. Their text is added below.
			Element fileEle = doc.createElement("FILE");
			doc.appendChild(fileEle);

			Element fileIDEle = doc.createElement("FILEID");
			fileEle.appendChild(fileIDEle);
			
			Element fileSizeEle = doc.createElement("SIZE");
			fileEle.appendChild(fileSizeEle);
						
			Element titleEle = doc.createElement("TITLE");
			fileEle.appendChild(titleEle);
			
			Element descriptionEle = doc.createElement("DESCRIPTION");
			fileEle.appendChild(descriptionEle);
			
			Element durationEle = doc.createElement("DURATION");
			fileEle.appendChild(durationEle);
			
			Element linkEle = doc.createElement("LINK");
			fileEle.appendChild(linkEle);
			
			Element pictureEle = doc.createElement("PICTURE");
			fileEle.appendChild(pictureEle);
			
			Element expireEle = doc.createElement("EXPIRE");
			fileEle.appendChild(expireEle);
			
			Element keywordsEle = doc.createElement("KEYWORDS");
			fileEle.appendChild(keywordsEle);
			
			Element pubDateEle = doc.createElement("PUBDATE");
			fileEle.appendChild(pubDateEle);
			
			Text fileIDText = doc.createTextNode(""+fileID);
			fileIDEle.appendChild(fileIDText);
			
			Text fileSizeText = doc.createTextNode(fileSize+"");
			fileSizeEle.appendChild(fileSizeText);
			
			Text titleText = doc.createTextNode(title);
			titleEle.appendChild(titleText);
			
			Text descriptionText = doc.createTextNode(description);
			descriptionEle.appendChild(descriptionText);
			
			// DURATION is in seconds, SIZE in bytes and EXPIRE in milliseconds since the epoch, as
			// plain decimal numbers.
			Text durationText = doc.createTextNode(duration+"");
			durationEle.appendChild(durationText);
			
			if (hyperlink != null)
			{
				Text linkText = doc.createTextNode(hyperlink);
				linkEle.appendChild(linkText);
			}
			
			if (keywords != null)
			{
				Text keywordsText = doc.createTextNode(keywords);
				keywordsEle.appendChild(keywordsText);				
			}
			
			Date currentDate = new Date();
			
			// The publish time is the current clock time, formatted with day and month names in
			// the default locale and a numeric zone offset.
			Text pubDateText = doc.createTextNode(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z").format(currentDate));
			pubDateEle.appendChild(pubDateText);
			
			// PICTURE always names mediaFileWithoutPath plus ".jpg", whether or not the copy above
			// succeeded.
			Text pictureText = doc.createTextNode(mediaFileWithoutPath+".jpg");
			pictureEle.appendChild(pictureText);
			
			Text expireText = doc.createTextNode(expiration+"");
			expireEle.appendChild(expireText);
											
			DOMSource source = new DOMSource(doc);  
			// The XML file is written next to the picture inside mediaDir, named after the same
			// base name.
			File file = new File(mediaDir+mediaFileWithoutPath+".xml");  
			Result result = new StreamResult(file);
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");  
			trans.transform(source, result);
		} 
		catch (Exception e) 
		{
			// Any XML error is only printed; the second step below is sent anyway.
			e.printStackTrace();
		}
		
		addProgressTextfield.setText("Step 2 of 2: Generating container file.");
		// 600000 ms gives the second step ten minutes before proceed reports a failure.
		timer2 = System.currentTimeMillis()+600000;
		// The picture name is passed as it was set above: the copied name when a picture path was
		// given, otherwise empty.
		dmInterface.sendMessage0x15(fileID, mediaDir, pictureFileNameWithoutPath, mediaFileWithoutPath+".xml", mediaFile);
		addContentState = 2;
	}
	
	private void fileCopy(File src, File dst)  throws IOException 
    {  
	    // try-with-resources closes both streams even when a read or write fails; an existing
	    // destination file is overwritten.
	    try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
	    {
	        byte[] buf = new byte[1024];
	        int len;
	        // Copies in blocks of 1024 bytes. read returns -1 at end of file, which ends the loop.
	        while ((len = in.read(buf)) > 0)
	        {
	            out.write(buf, 0, len);
	        }
	    }
    }  
	
}
