/*
 * Builds the main Swing window for backing up SMS messages and runs start-up checks against the
 * Api while it is being constructed. The constructor creates the form fields, checkboxes and
 * menus, wires each to a listener class and lays them out. It then creates the Debugger, Settings
 * and Api from one save location. Next it asks whether an update is required and exits if so;
 * otherwise it checks the stored license, which sets trialMode and whether the License menu is
 * shown. Listeners read the package-visible fields and call addMessage to append status lines.
 */
package calmevio;

import iphonelibrary.Api;
import iphonelibrary.Debugger;
import iphonelibrary.Utilities;

import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public final class MainFrame extends JFrame
{
	/**
	 * Starts true and becomes false only when LicenseValid returns true in the constructor; it is
	 * passed to each SmsBackupWorker.
	 */
	boolean trialMode = true;
	Debugger debugger = null;
	/**
	 * Name and version sent to UpdateRequired, UpdateOptional and LicenseValid.
	 */
	public static String appName = "IPhone SMS To Gmail";
	public static String appVersion = "7.1";
	/**
	 * Created in the constructor and used by the license dialog, the reset listener and the exit
	 * handler.
	 */
	public Settings settings = null;
	Api api = null;
	/**
	 * Backing model of messageList; addMessage appends to it, so status lines appear in the order
	 * they were added.
	 */
	private DefaultListModel messageListModel = new DefaultListModel();
	private JButton backupButton;
	JCheckBox ignoreAddressBookBox;
	JCheckBox markReadBox;
	private JLabel emailLabel;
	private JLabel passwordLabel;
	private JLabel folderLabel;
	private JMenu fileMenu;
	private JMenu resetMenu;
	private JMenuBar menuBar;
	private JMenuItem exitItem;
	private JMenuItem activateItem;
	private JMenuItem messageCounterItem;
	private JScrollPane scrollPane;
	private JList messageList;
	private JMenu licenseMenu;
	/**
	 * These text fields and the two checkboxes are package-visible so BackupActionListener can
	 * read them when it builds a worker.
	 */
	JTextField folderField;
	JPasswordField passwordField;
	JTextField emailField;
	
	public MainFrame()
	{
		this.emailField = new JTextField();
		this.emailLabel = new JLabel();
		this.passwordLabel = new JLabel();
		this.passwordField = new JPasswordField();
		this.scrollPane = new JScrollPane();
		this.messageList = new JList();
		this.backupButton = new JButton();
		this.folderLabel = new JLabel();
		this.folderField = new JTextField();
		this.markReadBox = new JCheckBox();
		this.ignoreAddressBookBox = new JCheckBox();
		this.menuBar = new JMenuBar();
		this.fileMenu = new JMenu();
		this.exitItem = new JMenuItem();
		this.licenseMenu = new JMenu();
		this.activateItem = new JMenuItem();
		this.resetMenu = new JMenu();
		this.messageCounterItem = new JMenuItem();

		// Closing the window ends the JVM without the settings save that the Exit item does.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("Samplesoft IPhone SMS To Gmail");
		
		this.emailLabel.setText("Email Address");

		this.passwordLabel.setText("Password");

		// Pressing Enter in the password field goes to PasswordActionListener, not to the Backup
		// button's listener.
		this.passwordField.addActionListener(new PasswordActionListener(this));

		this.messageList.setModel(this.messageListModel);
		this.scrollPane.setViewportView(this.messageList);

		this.backupButton.setText("Backup");
		this.backupButton.addActionListener(new BackupActionListener(this));

		this.folderLabel.setText("Folder");

		// Preset value, so the folder check in BackupActionListener passes unless the user clears
		// it.
		this.folderField.setText("SMS");

		// Mark Messages Read starts checked, while Ignore Address Book starts unchecked.
		this.markReadBox.setSelected(true);
		this.markReadBox.setText("Mark Messages Read");

		this.ignoreAddressBookBox.setText("Ignore Address Book");

		this.fileMenu.setText("File");

		this.exitItem.setText("Exit");
		// The menu items use mouse listeners, so they react to a mouse press but not to keyboard
		// activation.
		this.exitItem.addMouseListener(new ExitMouseListener(this));
		this.fileMenu.add(this.exitItem);

		this.menuBar.add(this.fileMenu);

		this.licenseMenu.setText("License");

		this.activateItem.setText("Activate");
		this.activateItem.addMouseListener(new ActivateMouseListener(this));
		this.licenseMenu.add(this.activateItem);

		// Screen readers announce this item as Add License while its visible text stays Activate.
		this.activateItem.getAccessibleContext().setAccessibleName("Add License");

		this.menuBar.add(this.licenseMenu);

		this.resetMenu.setText("Reset");

		this.messageCounterItem.setText("Message Counter");
		this.messageCounterItem.addMouseListener(new ResetMouseListener(this));
		this.resetMenu.add(this.messageCounterItem);

		this.menuBar.add(this.resetMenu);

		setJMenuBar(this.menuBar);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The list and Backup button stretch while the text fields keep fixed widths.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	      .addGroup(layout.createSequentialGroup()
	        .addContainerGap()
	        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	          .addComponent(this.scrollPane, GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)
	          .addComponent(this.backupButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)
	          .addGroup(layout.createSequentialGroup()
	            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	              .addComponent(this.emailLabel)
	              .addComponent(this.emailField, GroupLayout.PREFERRED_SIZE, 127, GroupLayout.PREFERRED_SIZE)
	              .addComponent(this.markReadBox))
	            .addGap(7, 7, 7)
	            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	              .addComponent(this.ignoreAddressBookBox)
	              .addGroup(layout.createSequentialGroup()
	                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	                  .addComponent(this.passwordField, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
	                  .addComponent(this.passwordLabel))
	                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	                  .addComponent(this.folderLabel)
	                  .addComponent(this.folderField, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE))))))
	        .addContainerGap()));
	    // Both column sets are trailing-aligned, so their bottoms line up, and the 19-pixel gap
	    // places the password and folder fields below their labels.
	    layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	      .addGroup(layout.createSequentialGroup()
	        .addContainerGap()
	        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
	          .addGroup(layout.createSequentialGroup()
	            .addComponent(this.emailLabel)
	            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	            .addComponent(this.emailField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
	          .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
	            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	              .addComponent(this.folderLabel)
	              .addComponent(this.passwordLabel))
	            .addGroup(layout.createSequentialGroup()
	              .addGap(19, 19, 19)
	              .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	                .addComponent(this.folderField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                .addComponent(this.passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))
	        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
	          .addComponent(this.markReadBox)
	          .addComponent(this.ignoreAddressBookBox))
	        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
	        .addComponent(this.backupButton)
	        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
	        .addComponent(this.scrollPane, GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE)
	        .addContainerGap()));
		// Sizes the frame from the preferred sizes given in the layout, such as 295 for the list
		// and button width.
		pack();
		
		// Empties the list that addMessage appends to.
		this.messageListModel.clear();
		
		// The Debugger, the Settings file and the debug lines all use the same save location;
		// settings.xml is appended to it with no separator added here.
		this.debugger = new Debugger(Utilities.getSaveLocation("CalmeVio"));
		this.debugger.Add("Save location: " + Utilities.getSaveLocation("CalmeVio"));
		this.settings = new Settings(Utilities.getSaveLocation("CalmeVio") + 
				"settings.xml");
	    this.debugger.Add("Settings location is: " + this.settings.getPath());
	    this.debugger.Add("Machine hostname is: " + Utilities.getComputerName());
	    // Both flags start false, so a failed update check leaves required false and the license
	    // check still runs.
	    boolean required = false;
	    boolean optional = false;
	    // The Api gets the debugger, so its calls can write to the same log.
	    this.api = new Api(this.debugger);
	    addMessage("Checking for updates...");
	    this.debugger.Add("Entering block to check for update");
	    // Any exception from the update calls is logged, and start-up continues as if no update
	    // were required.
	    try {
	      required = this.api.UpdateRequired(appName, appVersion);
	      if (required) {
	        Utilities.MsgBox("An update to this program is required.  Please visit samplesoft.example.  Program will now exit.");
	        addMessage("An update to this program is required.  Please visit samplesoft. Program will now exit.");
	        // Ends the JVM here, so no later messages or checks run.
	        System.exit(0);
	      }
	      else {
	        // The optional check runs only when no update is required.
	        optional = this.api.UpdateOptional(appName, appVersion);
	        if (optional) {
	          addMessage("An optional update is available at samplesoft.example.");
	        } else {
	          addMessage("No updates required.");
	        }
	      }
	      this.debugger.Add("Success in checking for update");
	    }
	    catch (Exception ex) {
	      this.debugger.Add("Failed to check for update: " + ex.getMessage());
	    }

	    if (!required)
	    {
	      this.debugger.Add("Entering block to check for valid license");
	      this.debugger.Add("Current execution path is: ");
	      this.debugger.Add(System.getProperty("user.dir"));
	      try {
	        // the license key itself is not written to the debug log
	        this.debugger.Add("Calling LicenseValid(<license>, " + 
	          appName + ")");
	        // Passes the license stored in settings together with the app name and version.
	        boolean valid = this.api.LicenseValid(this.settings.getLicense(), appName, 
	          appVersion);
	        if (valid) {
	          // A valid license clears trial mode and hides the License menu, so Activate can no
	          // longer be reached.
	          this.trialMode = false;
	          this.debugger.Add("Success in checking for valid license, license is valid");
	          this.licenseMenu.setVisible(false);
	        } else {
	          this.trialMode = true;
	        }
	      } catch (Exception ex) {
	        // If LicenseValid throws, trialMode keeps its value, which starts true, so the trial
	        // message below still appears.
	        this.debugger.Add("Failed to check for valid license: " + ex.getMessage());
	      }
	      if (this.trialMode)
	        addMessage("Program is running in trial mode.");
	    }
	}
	
	/**
	 * Appends one status line to the message list; the constructor and the backup listener both
	 * use it.
	 */
	public final void addMessage(String msg) {
		this.messageListModel.addElement(msg);
	}
	
	/**
	 * Saves the settings and then exits with status 0; a failed save is only logged and the exit
	 * still happens. It is static and takes the frame so that ExitMouseListener can call it.
	 */
	static void exitItemMousePressed(MainFrame frame,MouseEvent evt)
  {
	  try
       {
         frame.settings.save();
       }
       catch (Exception ex)
      {
         frame.debugger.Add("Failed to write settings file on exit: " + ex.getMessage());
      }
       System.exit(0);
  }
}
