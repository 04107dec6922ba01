/*
 * Drives three webpage edits from modal Swing dialogs: replacing the banner image, posting a
 * content item and unposting one. Each action validates its dialog, sets one of the modifyBanner,
 * postContent or unpostContent flags, and calls getWebAccess, which sends a request through
 * dmInterface and enters state 1 with a 10 second deadline. collectInformation then parses the
 * NUL-separated user name, password and dimension name, enters state 2 with a 20 second deadline,
 * and calls an updateWebpage overload, which logs in over FTP, changes into the dimension
 * directory and uploads or deletes files. proceed checks the current deadline, and the failure,
 * timeout and success paths reset the flag and state through a DefaultState method before hiding
 * the dialog.
 */
package Player100D;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.Util;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

// There are three types of updates to the webpage a) postContent, b) unpostContent, c) modifyBanner
public class UpdateWebpages 
{
	/**
	 * Used only to send the web access request; the reply is expected through the public
	 * collectInformation.
	 */
	private DataMoverInterface dmInterface;

	// state = 0 default, state 1 = obtaining web access, state = 2 updating webpage.. 
	// Timer1 is used in collecting web access phase and timer2 is used while updating webpage.
	private int updateWebpageState;
	/**
	 * Widgets of the post dialog; each createAndShowPostContentDialog call replaces them, and the
	 * action and reset methods read them from these fields.
	 */
	private JDialog postContentDialog;
	private JTextField postProgressTextfield;
	private JButton postButton;
	private JButton cancelPostButton;
	private JTextField postDimensionTextfield;
	private JTextField postRankTextfield;
	private JComboBox rankComboBox;
	/**
	 * Set by postAction just before getWebAccess and cleared by postContentDefaultState; it steers
	 * the shared methods and makes updateWebpageXMLstring insert the item.
	 */
	private boolean postContent = false;

	/**
	 * Widgets of the unpost dialog, replaced on each createAndShowUnpostContentDialog call.
	 */
	private JDialog unpostContentDialog;
	private JTextField unpostProgressTextfield;
	private JButton unpostButton;
	private JButton cancelUnpostButton;
	private JTextField unpostDimensionTextfield;
	private boolean unpostContent = false;

	/**
	 * Widgets of the banner dialog, replaced on each createAndShowModifyDialog call.
	 */
	private JDialog modifyDialog;
	private JButton modifyButton;
	private JButton cancelModifyButton;
	private JTextField modifyDimensionTextfield;
	private JTextField bannerTextfield;
	private String bannerFileName; // includes full path
	private JTextField bannerProgressTextfield;  
	private boolean modifyBanner = false; // used only from inside this class as a flag.

	// Big 10 second timer for getWebAcccess And a 20 second timer for sending the whole xml file meta-data.
	private long timer1, timer2;

	/**
	 * One chooser reused by every browse; bannerBrowseAction resets its directory from the banner
	 * field each time.
	 */
	private JFileChooser openFileChooser = new JFileChooser();
	private final String ftpHostName = "ftp.mediahub.example";
	/**
	 * userName, password and dimensionName stay null until collectInformation parses a reply, and
	 * keep the last reply's values afterward.
	 */
	private String userName = null;
	private String password = null;
	private String dimensionName = null;
	/**
	 * The item from the latest post or unpost dialog, handed to updateWebpage once access arrives.
	 */
	private FileInfo realfi = null;
	/**
	 * The 1-based position for the Other choice; it changes only when Other is selected in
	 * postAction, and Top and Bottom ignore it.
	 */
	private int realRank = 1;
	private PlayerFtpClient ftpClient; // This will be our FTPClient object from which all FTP actions will happen
	
	/**
	 * Only stores the link; no dialog or FTP client exists until a createAndShow method or an
	 * update runs.
	 */
	public UpdateWebpages (DataMoverInterface dm)
	{
		dmInterface = dm;
	}
	
	// Checks whether the current update step has run out of time
	public void proceed()
	{
		// timer1 is the start time plus 10000 ms, so a request sent at t=5000 times out on the
		// first call after t=15000. In state 0 neither test matches and nothing happens.
		if ((updateWebpageState == 1) && (System.currentTimeMillis() > timer1)) // 10 seconds elapsed while getting web access
		{
			String dialogTitle = "Failed to get web access";
			String messageToBeDisplayed =  "Waited too long, but did not get web access information.";
			// Flags are tested in the order banner, post, unpost. The reset comes first so buttons
			// and the close box return and state goes back to 0; the message uses the dialog as
			// parent; the cancel call then hides it and nulls the field, which is why it must come
			// last.
			if (modifyBanner)
			{
				modifyBannerDefaultState();
				JOptionPane.showMessageDialog(modifyDialog, messageToBeDisplayed, dialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelModifyAction();
			}
			else if (postContent)
			{
				postContentDefaultState();
				JOptionPane.showMessageDialog(postContentDialog, messageToBeDisplayed, dialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelPostAction();
			}
			else if (unpostContent)
			{
				unpostContentDefaultState();
				JOptionPane.showMessageDialog(unpostContentDialog, messageToBeDisplayed, dialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelUnpostAction();
			} 
			else
				System.err.println("Wrong flag in state 1");
			
			return;
		}
		
		// timer2 is set by collectInformation to 20000 ms after the reply was parsed; the steps
		// mirror the state 1 branch.
		if ((updateWebpageState == 2) && (System.currentTimeMillis() > timer2)) // 20 seconds elapsed while modifying webpage
		{
			String errorDialogTitle = "Failed to update webpage";
			String messageToBeDisplayed = "Tried for too long, but did could update webpage.";
			if (modifyBanner)
			{
				modifyBannerDefaultState();
				JOptionPane.showMessageDialog(modifyDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelModifyAction();
			}
			else if (postContent)
			{
				postContentDefaultState();
				JOptionPane.showMessageDialog(postContentDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelPostAction();
			} 
			else if (unpostContent)
			{
				unpostContentDefaultState();
				JOptionPane.showMessageDialog(unpostContentDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelUnpostAction();
			}
			else
				System.err.println("Wrong flag in state 2");
			
			return;
		}
	}
	
	/**
	 * Builds the banner dialog and, because it is modal, blocks in setVisible until it is hidden;
	 * the Modify and Cancel buttons drive the rest.
	 */
	public void createAndShowModifyDialog()
	{
		// Only one update runs at a time. A dialog that is still showing is not opened again; one
		// hidden by its close box gives way to a fresh dialog.
		if ((updateWebpageState != 0) || ((modifyDialog != null) && modifyDialog.isShowing()))
			return;
			
		// A new dialog is made on each call, so the widget fields below point at the dialog now on
		// screen.
		modifyDialog = new JDialog();
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		modifyDialog.getContentPane().add(mainPanel);
		
		JPanel dimensionPanel = new JPanel();
		JLabel dimensionLabel = new JLabel("Dimension:", SwingConstants.LEFT);
		dimensionPanel.add(dimensionLabel);
		mainPanel.add(dimensionPanel);
		modifyDimensionTextfield = new JTextField(10);
		modifyDimensionTextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		dimensionPanel.add(modifyDimensionTextfield);
	
		JPanel bannerPanel = new JPanel();
		JLabel bannerLabel = new JLabel("Banner:", SwingConstants.LEFT);
		bannerPanel.add(bannerLabel);
		mainPanel.add(bannerPanel);
		bannerTextfield = new JTextField(20);
		bannerTextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		bannerPanel.add(bannerTextfield);				

		// The browse button only fills the banner field; validation waits for Modify.
		JButton bannerBrowseButton = new JButton("...");
		bannerPanel.add(bannerBrowseButton);
		bannerBrowseButton.setPreferredSize(new Dimension(25, 20));
		bannerBrowseButton.setToolTipText("Browse");
		bannerBrowseButton.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					bannerBrowseAction();
				}
			}			
		);

		JPanel bannerProgressPanel = new JPanel();
		// Read-only and disabled; getWebAccess and collectInformation write the current step text
		// into it.
		bannerProgressTextfield = new JTextField(30);
		bannerProgressTextfield.setHorizontalAlignment(SwingConstants.CENTER);
		bannerProgressTextfield.setText("Update banner on webpage.");
		bannerProgressTextfield.setEditable(false);
		bannerProgressTextfield.setEnabled(false);
		bannerProgressPanel.add(bannerProgressTextfield);
		mainPanel.add(bannerProgressPanel);
			
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
		mainPanel.add(buttonPanel);
			
		modifyButton = new JButton("Modify");
		buttonPanel.add(modifyButton);
		modifyButton.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					modifyAction();
				}
			}			
		);		

		cancelModifyButton = new JButton("Cancel");
		buttonPanel.add(cancelModifyButton);
		cancelModifyButton.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					cancelModifyAction();
				}
			}			
		);		

		// Hiding on close lets the guard above build a fresh dialog next time; modifyAction
		// switches this to DO_NOTHING_ON_CLOSE while an update runs and modifyBannerDefaultState
		// switches it back.
		modifyDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		// pack must run before setLocation, since the size is zero until then; centring then puts,
		// for example, a 400 pixel wide dialog on a 1280 pixel screen at x = 440.
		modifyDialog.pack();
		// Being modal, setVisible(true) below does not return until the dialog is hidden by
		// Cancel, the close box or one of the end-of-update paths.
		modifyDialog.setModal(true);
		modifyDialog.setTitle("100Dimensions Modify Webpage");
		modifyDialog.setLocation((MainFrame.SCREENSIZE.width - modifyDialog.getSize().width)/2, (MainFrame.SCREENSIZE.height - modifyDialog.getSize().height)/2);
		modifyDialog.setResizable(false);
		modifyDialog.setVisible(true);
	}

	/**
	 * Same layout and flow as the banner dialog, with a rank chooser in place of the banner
	 * picker; fi is kept in realfi for the later upload.
	 */
	public void createAndShowPostContentDialog(FileInfo fi)
	{
		// Same guard as the banner dialog: no new dialog while an update is in progress or while
		// this one is still showing.
		if ((updateWebpageState != 0) || ((postContentDialog != null) && postContentDialog.isShowing()))
			return;
		
		postContentDialog = new JDialog();
		realfi = fi;
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		postContentDialog.getContentPane().add(mainPanel);
		
		JPanel dimensionPanel = new JPanel();
		JLabel dimensionLabel = new JLabel("Dimension:", SwingConstants.LEFT);
		dimensionPanel.add(dimensionLabel);
		mainPanel.add(dimensionPanel);
		postDimensionTextfield = new JTextField(10);
		postDimensionTextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		dimensionPanel.add(postDimensionTextfield);
	
		JPanel rankPanel = new JPanel();
		JLabel rankLabel = new JLabel("Rank:", SwingConstants.LEFT);
		rankPanel.add(rankLabel);
		mainPanel.add(rankPanel);
		rankComboBox = new JComboBox();
		// Index 0 Top and 1 Bottom fix the position and index 2 Other reads the rank field;
		// postAction and updateWebpageXMLstring test these indices, so the order here matters.
		String [] rankOptions = {"Top", "Bottom", "Other"};
		for (int i = 0; i < rankOptions.length; i++)
		{	
			rankComboBox.addItem(rankOptions[i]);
		}	
		rankComboBox.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Only Other enables the rank field. The listener dereferences
					// postRankTextfield, so any selection change must come after that field is
					// created, as the setSelectedIndex call below does.
					if (rankComboBox.getSelectedIndex() == 2)
						postRankTextfield.setEnabled(true);
					else
						postRankTextfield.setEnabled(false);
				}
			}			
		);		
		rankPanel.add(rankComboBox);
		postRankTextfield = new JTextField(5);
		postRankTextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		rankPanel.add(postRankTextfield);				
		// Defaults the rank to 1, so choosing Other without typing posts the item first.
		postRankTextfield.setText("1");
		rankComboBox.setSelectedIndex(0);

		JPanel postContentPanel = new JPanel();
		mainPanel.add(postContentPanel);
	
		postProgressTextfield = new JTextField(30);
		postProgressTextfield.setHorizontalAlignment(SwingConstants.CENTER);
		postProgressTextfield.setText("Posting " + fi.title + " to webpage.");
		postProgressTextfield.setEditable(false);
		postProgressTextfield.setEnabled(false);
		postContentPanel.add(postProgressTextfield);
			
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
		mainPanel.add(buttonPanel);
			
		postButton = new JButton("Post");
		buttonPanel.add(postButton);
		postButton.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					postAction();
				}
			}			
		);		

		cancelPostButton = new JButton("Cancel");
		buttonPanel.add(cancelPostButton);
		cancelPostButton.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					cancelPostAction();
				}
			}			
		);		

		postContentDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		postContentDialog.pack();
		postContentDialog.setModal(true);
		postContentDialog.setTitle("100Dimensions Post Content");
		postContentDialog.setLocation((MainFrame.SCREENSIZE.width - postContentDialog.getSize().width)/2, (MainFrame.SCREENSIZE.height - postContentDialog.getSize().height)/2);
		postContentDialog.setResizable(false);
		postContentDialog.setVisible(true);
	}

	/**
	 * Like the post dialog but with no rank, since removing an item needs only its dimension; fi
	 * is kept in realfi.
	 */
	public void createAndShowUnpostContentDialog(FileInfo fi)
	{
		if ((updateWebpageState != 0) || ((unpostContentDialog != null) && unpostContentDialog.isShowing()))
			return;
		
		unpostContentDialog = new JDialog();
		realfi = fi;
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		unpostContentDialog.getContentPane().add(mainPanel);
		
		JPanel dimensionPanel = new JPanel();
		JLabel dimensionLabel = new JLabel("Dimension:", SwingConstants.LEFT);
		dimensionPanel.add(dimensionLabel);
		mainPanel.add(dimensionPanel);
		unpostDimensionTextfield = new JTextField(10);
		unpostDimensionTextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		dimensionPanel.add(unpostDimensionTextfield);
	
		JPanel unpostContentPanel = new JPanel();
		mainPanel.add(unpostContentPanel);
	
		unpostProgressTextfield = new JTextField(30);
		unpostProgressTextfield.setHorizontalAlignment(SwingConstants.CENTER);
		unpostProgressTextfield.setText("Unposting " + fi.title + " from webpage.");
		unpostProgressTextfield.setEditable(false);
		unpostProgressTextfield.setEnabled(false);
		unpostContentPanel.add(unpostProgressTextfield);
			
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
		mainPanel.add(buttonPanel);
			
		unpostButton = new JButton("Unpost");
		buttonPanel.add(unpostButton);
		unpostButton.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					unpostAction();
				}
			}			
		);		

		cancelUnpostButton = new JButton("Cancel");
		buttonPanel.add(cancelUnpostButton);
		cancelUnpostButton.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					cancelUnpostAction();
				}
			}			
		);		

		unpostContentDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		unpostContentDialog.pack();
		unpostContentDialog.setModal(true);
		unpostContentDialog.setTitle("100Dimensions Unpost Content");
		unpostContentDialog.setLocation((MainFrame.SCREENSIZE.width - unpostContentDialog.getSize().width)/2, (MainFrame.SCREENSIZE.height - unpostContentDialog.getSize().height)/2);
		unpostContentDialog.setResizable(false);
		unpostContentDialog.setVisible(true);
	}

	// Requests the web access information for the dimension and starts the waiting timer
	public void getWebAccess(String dimName)
	{
		// The deadline is 10000 ms from now; proceed compares against it only while the state is
		// 1.
		timer1 = System.currentTimeMillis() + 10000L;
		dmInterface.sendMessage0x1E(dimName); 
		// collectInformation accepts a reply only in this state, so a reply after a timeout, when
		// the state is back to 0, is ignored.
		updateWebpageState = 1; // Update webpage process is underway - stage 1 of 2
		String updateMessage = "Step 1 of 2: Obtaining web access to dimension: " + dimName;
		// The caller must set its flag before calling, since the flag picks which dialog's
		// progress field receives the text.
		if (modifyBanner)
			bannerProgressTextfield.setText(updateMessage);
		else if (postContent)
			postProgressTextfield.setText(updateMessage);
		else if (unpostContent)
			unpostProgressTextfield.setText(updateMessage);
		else
			System.err.println("Wrong flag, get web access");
	}

	/**
	 * Fills the banner field from a file chooser opened at the current field text; when that path
	 * names a file, JFileChooser opens its parent folder.
	 */
	private void bannerBrowseAction()
	{
		int openFileChooserReturnValue;
		String fileNameIncludingFullPath = "";
						
		openFileChooser.setCurrentDirectory(new File(bannerTextfield.getText()));
		openFileChooserReturnValue = openFileChooser.showOpenDialog(modifyDialog);
		
		// Approve takes the absolute path and Cancel leaves the field unchanged; any other result,
		// such as an error, falls through with the empty string and clears the field.
		if (openFileChooserReturnValue == JFileChooser.APPROVE_OPTION)
		{
			fileNameIncludingFullPath = openFileChooser.getSelectedFile().getAbsolutePath();
		}
		else if (openFileChooserReturnValue == JFileChooser.CANCEL_OPTION)
		{
			return;
		}	
		
		bannerTextfield.setText(fileNameIncludingFullPath);
	}

	/**
	 * Hiding lets the dialog's blocked setVisible call return, and nulling the field lets the next
	 * createAndShow call build a new one; the widget fields still name the old components until
	 * then.
	 */
	private void cancelModifyAction()
	{
		modifyDialog.setVisible(false);
		modifyDialog = null;
	}

	private void cancelPostAction()
	{
		postContentDialog.setVisible(false);
		postContentDialog = null;
	}

	private void cancelUnpostAction()
	{
		unpostContentDialog.setVisible(false);
		unpostContentDialog = null;
	}

	// This is actioned from inside the dialog box
	private void modifyAction()
	{	
		// Checks run in order dimension, banner path, .jpg suffix, pixel size, small-image
		// confirmation and byte size; each failure shows a message, focuses and selects the field
		// at fault, and returns with the state still 0.
		String dimName = modifyDimensionTextfield.getText();
		
		if (dimName.equals(""))
		{
			String errorDialogTitle = "Webpage dimenion error";
			String messageToBeDisplayed = "Please specify a dimension you wish to update.";
			JOptionPane.showMessageDialog(modifyDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
			modifyDimensionTextfield.grabFocus();
			modifyDimensionTextfield.selectAll();
			return;
		}

		bannerFileName = bannerTextfield.getText();
		// The path must name an existing regular file, so a directory or a missing file is refused
		// here.
		if (bannerFileName.equals("") || (new File(bannerFileName).isFile() == false))
		{
			String errorDialogTitle = "Webpage banner error";
			String messageToBeDisplayed = "Please specify a valid banner.";
			JOptionPane.showMessageDialog(modifyDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
			bannerTextfield.grabFocus();
			bannerTextfield.selectAll();
			return;
		}
			
		// Check banner - must be a jpg, atmost 560*210 pixels

		if (bannerFileName.endsWith(".jpg") == false)
		{
			String errorDialogTitle = "Banner image error";
			String messageToBeDisplayed = "Please specify a .jpg banner.";
			JOptionPane.showMessageDialog(modifyDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
			bannerTextfield.grabFocus();
			bannerTextfield.selectAll();
			return;
		}
		// ImageIcon loads the image now so its width and height can be checked.
		ImageIcon imageIcon = new ImageIcon(bannerFileName);
		
		// Either side over the limit rejects: 600x200 fails on width, while exactly 560x210
		// passes.
		if ((imageIcon.getIconWidth() > 560)	|
			(imageIcon.getIconHeight() > 210))
		{
			String errorDialogTitle = "Banner image size error";
			String messageToBeDisplayed = "Please specify a .jpg banner that is atmost 560*210 pixels.";
			JOptionPane.showMessageDialog(modifyDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
			bannerTextfield.grabFocus();
			bannerTextfield.selectAll();
			return;
		}

		// Not an error: an image under 100 pixels on either side, say 80x150, asks the user, and
		// only Yes continues.
		if ((imageIcon.getIconWidth() < 100)	|	// Check to see if image is very small
			(imageIcon.getIconHeight() < 100))
		{
			String errorDialogTitle = "Banner image Warning";
			String messageToBeDisplayed = "The specified banner is too small. Do you wish to continue?";
			int result = JOptionPane.showConfirmDialog(modifyDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.YES_OPTION) // user solects no so we cannot continue
			{
				bannerTextfield.grabFocus();
				bannerTextfield.selectAll();
				return;
			}				
		}
			
		// File size must be no more than 30KB
			
		if (new File(bannerFileName).length() > 30720L)
		{
			String errorDialogTitle = "Webpage banner file size error";
			String messageToBeDisplayed = "Please specify banner that is less than 30720 bytes.";
			JOptionPane.showMessageDialog(modifyDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
			bannerTextfield.grabFocus();
			bannerTextfield.selectAll();
			return;
		}
			
		// The dialog is locked from here: wait cursor, close box ignored and both buttons
		// disabled, so no second request can start and the dialog cannot close mid-update;
		// modifyBannerDefaultState undoes all of this.
		modifyDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		modifyDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		modifyButton.setEnabled(false);
		cancelModifyButton.setEnabled(false);
		// Must be set before getWebAccess, which uses it to pick the progress field.
		modifyBanner = true;
		getWebAccess(dimName); // This also starts a timer
	}

	// This is actioned from inside the dialog box
	private void postAction()
	{	
		// Only the dimension and, for Other, the rank are checked; Top and Bottom ignore the rank
		// field.
		String dimName = postDimensionTextfield.getText();
		
		if (dimName.equals(""))
		{
			String errorDialogTitle = "Webpage dimenion error";
			String messageToBeDisplayed = "Please specify a dimension you wish to update.";
			JOptionPane.showMessageDialog(postContentDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
			postDimensionTextfield.grabFocus();
			postDimensionTextfield.selectAll();
			return;
		}

		// For Other the text must parse as an int of at least 1: 0, -3 or abc all show the rank
		// error and return. A value that passes stays in realRank for collectInformation.
		if (rankComboBox.getSelectedIndex() == 2)
		{
			try
			{
				realRank = Integer.parseInt(postRankTextfield.getText());
				if (realRank < 1)
				{
					// Restores the idle state before showing the error, leaving the dialog open
					// for another try.
					postContentDefaultState();
					String dialogTitle = "Rank error";
					String messageToBeDisplayed =  "Please enter a valid rank number greater than 0";
					postContentDefaultState();
					JOptionPane.showMessageDialog(postContentDialog, messageToBeDisplayed, dialogTitle, JOptionPane.ERROR_MESSAGE);
					postRankTextfield.grabFocus();
					return;
				}
			}
			catch (NumberFormatException e)
			{
				postContentDefaultState();
				String dialogTitle = "Rank error";
				String messageToBeDisplayed =  "Please enter a valid rank number greater than 0";
				postContentDefaultState();
				JOptionPane.showMessageDialog(postContentDialog, messageToBeDisplayed, dialogTitle, JOptionPane.ERROR_MESSAGE);
				postRankTextfield.grabFocus();
				return;
			}
		}
		// Locks the dialog as modifyAction does, then marks a post as in progress.
		postContentDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		postContentDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		postButton.setEnabled(false);
		cancelPostButton.setEnabled(false);
		postContent = true;
		getWebAccess(dimName); // starts a timer
	}

	// This is actioned from inside the dialog box
	private void unpostAction()
	{	
		// Unposting needs only a dimension; the item is the one the dialog was opened for.
		String dimName = unpostDimensionTextfield.getText();
		
		if (dimName.equals(""))
		{
			String errorDialogTitle = "Webpage dimenion error";
			String messageToBeDisplayed = "Please specify a dimension you wish to update.";
			JOptionPane.showMessageDialog(unpostContentDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
			unpostDimensionTextfield.grabFocus();
			unpostDimensionTextfield.selectAll();
			return;
		}

		unpostContentDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		unpostContentDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		unpostButton.setEnabled(false);
		cancelUnpostButton.setEnabled(false);
		unpostContent = true;
		getWebAccess(dimName); // starts a timer
	}

	// This method should be called only from inside this class to come to defaultState
	private void modifyBannerDefaultState()
	{
		// Clearing the flag and returning state to 0 stops proceed's timeouts and makes
		// collectInformation drop later replies. It touches the dialog, so callers run it before
		// the cancel method nulls that field.
		modifyBanner = false;
		modifyButton.setEnabled(true);
		cancelModifyButton.setEnabled(true);
		modifyDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		modifyDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		updateWebpageState = 0;
	}

	// This method should be called only from inside this class to come to defaultState
	private void postContentDefaultState()
	{
		// Same reset for the post dialog.
		postContent = false;
		postButton.setEnabled(true);
		cancelPostButton.setEnabled(true);
		postContentDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		postContentDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		updateWebpageState = 0;
	}

	// This method should be called only from inside this class to come to defaultState
	private void unpostContentDefaultState()
	{
		// Same reset for the unpost dialog.
		unpostContent = false;
		unpostButton.setEnabled(true);
		cancelUnpostButton.setEnabled(true);
		unpostContentDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		unpostContentDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		updateWebpageState = 0;
	}

	// Collects the access information for the webpage sent from NCC
	public void collectInformation(String rxmessageString)
	{
		// Replies outside state 1, such as after a timeout or with no request pending, are
		// dropped.
		if (updateWebpageState != 1) //webpage updating should be in state 1
		{
			return;
		}
			
		int status = 0;
		int num1 = 0, num2 = 0, num3 = 0;
	
		// The expected format is <userName> 0 <password> 0 <dimensionName> 0
		num1 = rxmessageString.indexOf(0, num1);
		// -1 means no separator and 0 means an empty user name; both fail the reply.
		if(num1 <= 0)
		{
			status = -1;
		}
		if (status == 0)
			userName = rxmessageString.substring(0, num1);
		
		// Each search starts one past the previous separator. Once status is -1 the later searches
		// still run, but their substrings are skipped.
		num2 = rxmessageString.indexOf(0, num1+1);
		// An empty password still passes: in u\0\0d\0 the second separator is at 2.
		if(num2 <= 0)
		{
			status = -1;
		}
		if (status == 0)
			password = rxmessageString.substring(num1+1, num2);

		num3 = rxmessageString.indexOf(0, num2+1);
		if(num3 <= 0)
		{
			status = -1;
		}
		if (status == 0)
			dimensionName = rxmessageString.substring(num2+1, num3);
		
		// A missing separator fails the whole reply and ends the update the same way proceed's
		// timeouts do.
		if(status < 0)
		{
			String dialogTitle = "Failed to collect web access information";
			String messageToBeDisplayed =  "The information received from NCC was not in the expected format.";
			if (modifyBanner)
			{
				modifyBannerDefaultState();
				JOptionPane.showMessageDialog(modifyDialog, messageToBeDisplayed, dialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelModifyAction();
			}
			else if (postContent)
			{
				postContentDefaultState();
				JOptionPane.showMessageDialog(postContentDialog, messageToBeDisplayed, dialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelPostAction();
			} 
			else if (unpostContent)
			{
				unpostContentDefaultState();
				JOptionPane.showMessageDialog(unpostContentDialog, messageToBeDisplayed, dialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelUnpostAction();
			}
			else
				System.err.println("Wrong flag, collect Info failed");
			return;
		}

		// Parsing succeeded, so the state 1 deadline no longer applies and the 20000 ms deadline
		// starts before the FTP work.
		timer2 = System.currentTimeMillis() + 20000L; // start Timer
		updateWebpageState = 2; // stage 2 of 2 we are updating the webpage, not just getting access permission
		// A banner update uses the no-argument updateWebpage; a post passes the chosen rank, and
		// an unpost passes 0, which updateWebpageXMLstring does not read because postContent is
		// false.
		if (modifyBanner)
		{ 
			bannerProgressTextfield.setText("Step 2 of 2: Updating the banner.");
			updateWebpage();
		} else if (postContent){
			postProgressTextfield.setText("Step 2 of 2: Posting Content.");
			updateWebpage(realfi, realRank);
		} else if (unpostContent){
			unpostProgressTextfield.setText("Step 2 of 2: Unposting Content.");
			updateWebpage(realfi, 0);
		} else
			System.err.println("Wrong flag, collect Info success");
	}


	/** Posts or unposts the given content on the webpage. */
	public void updateWebpage(FileInfo fi, int rank) 
	{
		// Create the FTP client
		ftpClient = new PlayerFtpClient();
		// Order is open, login, binary, then cd into the dimension directory, so later get, upload
		// and delete calls use names relative to it; the credentials are the ones
		// collectInformation just parsed.
		try // Opening server, login, change to binary transfer mode and change directory.
		{
			ftpClient.openServer(ftpHostName); 
			ftpClient.login(userName, password);
			ftpClient.binary();
			ftpClient.cd(dimensionName);
		} 
		catch (IOException e)
		{
			String errorDialogTitle = "Webpage access error";
			// No banner branch here, since a banner update goes through the other overload.
			if (postContent)
			{
				postContentDefaultState();
				String messageToBeDisplayed = "Could not access webpage. " + e;
				JOptionPane.showMessageDialog(postContentDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelPostAction();
			}
			else if (unpostContent)
			{
				unpostContentDefaultState();
				String messageToBeDisplayed = "Could not access webpage. " + e;
				JOptionPane.showMessageDialog(unpostContentDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelUnpostAction();
			}
			else
				System.err.println("Wrong flag update webpage exception 1");
			try 
			{
				// The connection is closed on each exit path, and a failure to close is ignored so
				// it cannot replace the message already shown.
				ftpClient.closeServer();
			}
			catch(IOException e1) {}			
			return;
		}
		
		// Reads the page's ch.xml over this connection and builds the replacement. null means the
		// current one could not be read or parsed; it is turned into an IOException so it gets the
		// same handling as a failed upload and the server file is not replaced.
		String webpageXMLstring = updateWebpageXMLstring("ch.xml", fi, rank);
		try
		{
			if (webpageXMLstring == null)
				throw new IOException("could not read ch.xml");
			// The whole new document replaces ch.xml on the server.
			ftpClient.uploadString(webpageXMLstring, "ch.xml");
		}
		catch(IOException e)
		{
			String errorDialogTitle = "Webpage access error";
			if (postContent)			
			{
				postContentDefaultState();
				String messageToBeDisplayed = "Could not access webpage to post content. " + e;
				JOptionPane.showMessageDialog(postContentDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelPostAction();
			}
			else if (unpostContent)
			{
				unpostContentDefaultState();
				String messageToBeDisplayed = "Could not access webpage to unpost content. " + e;
				JOptionPane.showMessageDialog(unpostContentDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelUnpostAction();
			}
			else
				System.err.println("Wrong flag update webpage exception 2");
			try 
			{
				ftpClient.closeServer();
			}
			catch(IOException e1) {}			
			return;
		}
		
		// The picture goes up after ch.xml, under its base name, which is also the name
		// createWebpageXMLstring writes into PICTURE.
		if (postContent){ // post content - upload the jpg picture
			String addPicFileName = fi.picture;
			String addingPicture = "";
			// Base name by the platform separator: on Windows C:\pics\clip.jpg gives clip.jpg;
			// with no separator lastIndexOf gives -1 and the whole name is kept.
			if (Configuration.isLinux())
				addingPicture = addPicFileName.substring(addPicFileName.lastIndexOf("/") + 1, addPicFileName.length());
			else
				addingPicture = addPicFileName.substring(addPicFileName.lastIndexOf("\\") + 1, addPicFileName.length());
			try
			{
				ftpClient.uploadFile(addPicFileName, addingPicture);
			}
			catch(IOException e)
			{
				String errorDialogTitle = "Webpage access error";
				postContentDefaultState();
				String messageToBeDisplayed = "Could not access webpage to post picture. " + e;
				JOptionPane.showMessageDialog(postContentDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelPostAction();
				try 
				{
					ftpClient.closeServer();
				}
				catch(IOException e1) {}			
				return;				
			}
			// Success follows the same order as failure: reset, message, then hide.
			postContentDefaultState(); // we have successfully updated, so now go to the default state and inform user through dialog box
			String dialogTitle = "Webpage updated";
			String messageToBeDisplayed =  "The content has been posted on the webpage successfully.";
			JOptionPane.showMessageDialog(postContentDialog, messageToBeDisplayed, dialogTitle, JOptionPane.INFORMATION_MESSAGE);
			cancelPostAction();
		} else if (unpostContent){ // unpost content - delete the jpg picture
			// Deletes the picture by the same base name posting uploaded it under; ch.xml has
			// already been rewritten without the item by this point.
			String delPicFileName = fi.picture;
			String deletingPicture = "";
			if (Configuration.isLinux())
				deletingPicture = delPicFileName.substring(delPicFileName.lastIndexOf("/") + 1, delPicFileName.length());
			else
				deletingPicture = delPicFileName.substring(delPicFileName.lastIndexOf("\\") + 1, delPicFileName.length());
			try
			{
				ftpClient.deleteFile(deletingPicture);
			}
			catch(IOException e)
			{
				// Any delete failure is reported as content not found.
				String errorDialogTitle = "Content unpost error";
				unpostContentDefaultState();
				String messageToBeDisplayed = "Content was not found on the webpage.";
				JOptionPane.showMessageDialog(unpostContentDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
				cancelUnpostAction();
				try 
				{
					ftpClient.closeServer();
				}
				catch(IOException e1) {}			
				return;				
			}
			unpostContentDefaultState(); // we have successfully updated, so now go to the default state and inform user through dialog box
			String dialogTitle = "Webpage updated";
			String messageToBeDisplayed =  "The content has been unposted from the webpage successfully.";
			JOptionPane.showMessageDialog(unpostContentDialog, messageToBeDisplayed, dialogTitle, JOptionPane.INFORMATION_MESSAGE);
			cancelUnpostAction();
		} else
			System.err.println("Wrong flag update webpage");
		
		// Shared close for the success paths and for the case where neither flag is set.
		try 
		{
			ftpClient.closeServer();
		}
		catch(IOException e) {}				
	}

	// Goes directly here if we want to update only the banner
	public void updateWebpage() {
	
		// Create the FTP client
		ftpClient = new PlayerFtpClient();
		
		// Opening server, login, change to binary transfer mode and change directory.
		try 
		{
			// Same connection steps as the content overload, using the credentials from
			// collectInformation.
			ftpClient.openServer(ftpHostName); 
			ftpClient.login(userName, password);
			ftpClient.binary();
			ftpClient.cd(dimensionName);
		} 
		catch (IOException e)
		{
			modifyBannerDefaultState();
			String errorDialogTitle = "Webpage access error";
			String messageToBeDisplayed =  "The banner could not be updated. " + e;
			JOptionPane.showMessageDialog(modifyDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
			cancelModifyAction();
			try 
			{
				ftpClient.closeServer();
			}
			catch(IOException e1) {}			
			return;
		}

		// Upload the banner as ch.jpg
		try 
		{
			// The banner is stored under the fixed name ch.jpg in the dimension directory,
			// replacing the previous one; ch.xml is not touched.
			ftpClient.uploadFile(bannerFileName, "ch.jpg");
		} 
		catch (IOException e)
		{
			modifyBannerDefaultState();
			String errorDialogTitle = "Webpage access error";
			String messageToBeDisplayed =  "The banner could not be updated. Lost access to the webpage. " + e;
			JOptionPane.showMessageDialog(modifyDialog, messageToBeDisplayed, errorDialogTitle, JOptionPane.ERROR_MESSAGE);
			cancelModifyAction();
			try 
			{
				ftpClient.closeServer();
			}
			catch(IOException e1) {}			
			return;
		}

		// Reset before the message and hide after it, as on the failure paths.
		modifyBannerDefaultState(); // we have successfully updated the banner so let's now go to the default window and inform user through JOptionPane
		String dialogTitle = "Webpage updated";
		String messageToBeDisplayed =  "The banner on the webpage has been updated successfully.";
		JOptionPane.showMessageDialog(modifyDialog, messageToBeDisplayed, dialogTitle, JOptionPane.INFORMATION_MESSAGE);
		cancelModifyAction();
		
		try 
		{
			ftpClient.closeServer();
		}
		catch(IOException e) {}				
	}

	/**
	 * This builds the new ch.xml by reading the current one from the server, dropping any entry
	 * with the same ID, and inserting fi when posting. It returns null when the current one can't
	 * be read or parsed, so that its entries are not lost.
	 */
	private String updateWebpageXMLstring(String fileName, FileInfo fi, int rank)
	{
		// Collects the entries to keep, in page order.
		ArrayList<FileInfo> webpageFileInfoList = new ArrayList<FileInfo>();
		// Open the webpage meta-data (ch.xml) from the server
		// We will obtain the webpage meta-data by parsing to obtain a list of fileInfo objects
		FileInfo fi0Found = null;
		// Recomputed for each entry from its FILEID; an entry matching fi.fileID is left out, so a
		// repost moves the item instead of duplicating it and an unpost removes it.
		boolean fileIDMatch = false; // this will help us in avoiding duplicate files

		try 
		{
			// setFeature throws ParserConfigurationException when the parser lacks a feature,
			// which ends in the null return below.
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// The file comes from the server, so external entities are not resolved
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder;
			docBuilder = docBuilderFactory.newDocumentBuilder();
			
			// ftpClient must already be logged in and in the dimension directory.
			Document doc = docBuilder.parse(ftpClient.get(fileName)); // two errors come here - SAX and IO
						
			// normalize text representation
			doc.getDocumentElement().normalize();

			// getElementsByTagName searches all descendants in document order, so kept entries
			// keep their order on the page.
			NodeList listOfFiles = doc.getElementsByTagName("FILE");
			NodeList nodeList = null;
			Node clipNode;
			Element clipElement;
			
			for(int s = 0; s < listOfFiles.getLength(); s++)
			{
				clipNode = listOfFiles.item(s);
				// Each field is read in its own try, so a missing or malformed child falls back to
				// a default instead of dropping the entry; item(0) is null for a missing tag and
				// the resulting exception is caught.
				if(clipNode.getNodeType() == Node.ELEMENT_NODE)
				{
					clipElement = (Element)clipNode;
					fi0Found = new FileInfo();
					
					try
					{
						nodeList = clipElement.getElementsByTagName("FILEID");
		 				// The FILEID text is read as a decimal long, converted to FileInfo's byte
		 				// array form, and compared by content with Arrays.equals.
		 				fi0Found.fileID = Util.convertFileIDtoByteArray(Long.parseLong(nodeList.item(0).getFirstChild().getNodeValue())); // convert the stored number into a byte array
						if (Arrays.equals(fi0Found.fileID, fi.fileID)) // indicates a duplicate file exists
							fileIDMatch = true;
						else
							fileIDMatch = false;
						
						// A zero ID is treated as a failed conversion and stored as null.
						if (fi0Found.fileIDinLong() == 0) // that means the conversion failed
							fi0Found.fileID = null;
					}
					catch(Exception e)
					{
						fi0Found.fileID = null;
					}

					try
					{
						nodeList = clipElement.getElementsByTagName("TITLE");
						fi0Found.title = nodeList.item(0).getFirstChild().getNodeValue();
					}
					catch(Exception e)
					{
						fi0Found.title = "";
					}
					
					try
					{
						nodeList = clipElement.getElementsByTagName("DESCRIPTION");
						fi0Found.description = nodeList.item(0).getFirstChild().getNodeValue();
					}
					catch(Exception e)
					{
						fi0Found.description = "";
					}
					
					try
					{
						nodeList = clipElement.getElementsByTagName("DURATION");
						// A missing or non-numeric DURATION leaves the value FileInfo was
						// constructed with.
						fi0Found.duration = Integer.parseInt(nodeList.item(0).getFirstChild().getNodeValue());
					}
					catch(Exception e) {}
					
					try
					{
						nodeList = clipElement.getElementsByTagName("LINK");
						fi0Found.link = nodeList.item(0).getFirstChild().getNodeValue();
					}
					catch(Exception e)
					{
						fi0Found.link = "";
					}
					
					try
					{
						nodeList = clipElement.getElementsByTagName("PICTURE");
						fi0Found.picture = nodeList.item(0).getFirstChild().getNodeValue();
					}
					catch(Exception e)
					{
						fi0Found.picture = "";
					}

					try
					{
						nodeList = clipElement.getElementsByTagName("KEYWORDS");
						fi0Found.keywords = nodeList.item(0).getFirstChild().getNodeValue();
					}
					catch(Exception e)
					{
						fi0Found.keywords = "";
					}

					if (fileIDMatch == false) // no fileID match (duplicate files) so no problems so add to the arrayList
						webpageFileInfoList.add(fi0Found);
				}
			}
		}
		catch(FileNotFoundException e)
		{
			// The page has no ch.xml yet, so the list starts empty.
		}
		catch(ParserConfigurationException e)
		{
			e.printStackTrace();
			return null;
		}
		catch(SAXException e)
		{
			e.printStackTrace();
			return null;
		}
		catch(IOException e)
		{
			// FileNotFoundException is an IOException, so its catch above must come first; a
			// missing ch.xml carries on with an empty list, while other read errors return null.
			e.printStackTrace();
			return null;
		}
				
		// Only a post inserts fi; an unpost just writes the list without it. The combo index picks
		// the place: 0 front, 1 end, 2 the given rank.
		if (postContent){
				if (rankComboBox.getSelectedIndex() == 0)
					webpageFileInfoList.add(0, fi);
				else if (rankComboBox.getSelectedIndex() == 1)
					webpageFileInfoList.add(webpageFileInfoList.size(), fi);
				else
				{	
					// Rank is 1-based and clamped to the end: with 3 kept entries, rank 2 inserts
					// at index 1 as the second item, and rank 7 appends as the fourth.
					if(rank > webpageFileInfoList.size())
						webpageFileInfoList.add(fi);
					else
						webpageFileInfoList.add(rank-1, fi);
				}
			}
		return createWebpageXMLstring(webpageFileInfoList);
	}
	
	private String createWebpageXMLstring(ArrayList<FileInfo> fileInfoList)
	{
		// Builds a CH document with one FILE element per list entry, in list order, each holding
		// FILEID, TITLE, DESCRIPTION, DURATION, LINK, PICTURE and KEYWORDS; updateWebpageXMLstring
		// reads them back by tag name.
		StringWriter sw = new StringWriter();
	
		try
		{
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
						
			// Create the parent element
			Element root = doc.createElement("CH");         
			doc.appendChild(root);

			int i;
			FileInfo fi;
			for (i=0; i<fileInfoList.size(); i++)
			{
				fi = fileInfoList.get(i);
				// Each element has a File root
				Element file = doc.createElement("FILE");
				root.appendChild(file);    
			
				Element fileID = doc.createElement("FILEID");
				file.appendChild(fileID);
		
				Element title = doc.createElement("TITLE");
				file.appendChild(title);

				Element description = doc.createElement("DESCRIPTION");
				file.appendChild(description);

				Element duration = doc.createElement("DURATION");
				file.appendChild(duration);

				Element link = doc.createElement("LINK");
				file.appendChild(link);
		
				Element picture = doc.createElement("PICTURE");
				file.appendChild(picture);
			
				Element keywordsEle = doc.createElement("KEYWORDS");
				file.appendChild(keywordsEle);
		
				// Need to add the actual values also to the file
				Text fileIDText = doc.createTextNode(fi.fileIDinLong() + "");
				fileID.appendChild(fileIDText);
		
				Text titleText = doc.createTextNode(fi.title);
				title.appendChild(titleText);
				
				Text descriptionText = doc.createTextNode(fi.description);
				description.appendChild(descriptionText);
				
				Text durationText = doc.createTextNode(fi.duration + "");
				duration.appendChild(durationText);

				if (fi.link != null) // the link may be missing
				{
					Text linkText = doc.createTextNode(fi.link);
					link.appendChild(linkText);
				}
				
				if (fi.keywords != null) // the keywords may be missing
				{
					Text keywordsText = doc.createTextNode(fi.keywords);
					keywordsEle.appendChild(keywordsText);
				}
				
				// PICTURE holds only the base name, matching the name the picture is uploaded
				// under.
				String pic = "";
				if (Configuration.isLinux())
					pic = fi.picture.substring(fi.picture.lastIndexOf("/") + 1, fi.picture.length());
				else
					pic = fi.picture.substring(fi.picture.lastIndexOf("\\") + 1, fi.picture.length());
		
				Text pictureText = doc.createTextNode(pic);
				picture.appendChild(pictureText);
			}
						
			// Use a TransformerFactory to write the DOM into the string
			TransformerFactory transfac = TransformerFactory.newInstance();
			// A transformer made without a stylesheet copies the DOM unchanged into the string
			// writer.
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);
		}
		catch(Exception e)
		{
			// On any failure the trace is printed and the writer's contents so far are returned,
			// an empty string if the failure came before the transform.
			e.printStackTrace();
		}
			
		return sw.toString();	
	}

}
