/*
 * A window that asks for a license key and activates it through the given Api. The constructor
 * builds the form and attaches listeners to both buttons. okButtonActionPerformed reads the text
 * field and calls the activation service; on success it stores the key in Settings, saves it and
 * ends the process. Cancel only hides the window.
 */
package calmevio;

import iphonelibrary.Api;
import iphonelibrary.Utilities;

import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public final class LicenseDialog extends JFrame {

	private JButton cancelButton;
	private JButton okButton;
	private JLabel statusLabel;
	JTextField licenseField;
	
	Settings settings=null;
	Api api = null;
	
	public LicenseDialog(Settings settings, Api api) {
		
		this.cancelButton = new JButton();
        this.okButton = new JButton();
        this.statusLabel = new JLabel();
        this.licenseField = new JTextField();

        // Closing this window with its frame control ends the whole application, not just this
        // window.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.cancelButton.setText("Cancel");
        
        this.cancelButton.addMouseListener(new CancelMouseListener(this));

        this.okButton.setText("OK");
        
        this.okButton.addMouseListener(new DialogMouseListener(this));
        this.okButton.addActionListener(new DialogActionListener(this));

        this.statusLabel.setText("Enter your license key to activate:");

        // The button row starts with a fixed 193-pixel gap and keeps OK at 66 pixels wide, while
        // Cancel and the text field stretch; the field's preferred width is 330.
        GroupLayout layout = new GroupLayout(this.getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(this.statusLabel)
                    .addComponent(this.licenseField, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(193, 193, 193)
                        .addComponent(this.okButton, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.cancelButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(this.statusLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(this.licenseField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.cancelButton)
                    .addComponent(this.okButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the window to the layout's preferred sizes. settings and api are stored only after
        // this, and only okButtonActionPerformed reads them.
        this.pack();
        
        this.settings=settings;
        this.api=api;
        
	}
	
	/**
	 * Does nothing when the field is empty. If activation succeeds, it stores the trimmed key,
	 * saves settings, tells the user and exits with status 0, so nothing after the exit runs. If
	 * the key is refused, an error box appears and the window stays open.
	 */
	void okButtonActionPerformed(ActionEvent evt) {
		
		if(!this.licenseField.getText().equals("")) {
			
			if(this.api.ActivateLicense(this.licenseField.getText(), MainFrame.appName, MainFrame.appVersion, Utilities.getComputerName())) {
				this.settings.setLicense(this.licenseField.getText().trim());
				
				// A failed save is ignored, so the program still exits even though the key may not
				// be on disk for the next start.
				try {
					this.settings.save();
				}
				catch(Exception ex) {
					
				}
				
				Utilities.MsgBox("License activated.  Program will now terminate, please restart manually.");
				System.exit(0);
				return;
			}
			
			Utilities.MsgBox("That license key could not be activated.  Please contact support.");
		}
		
	}
	
}
