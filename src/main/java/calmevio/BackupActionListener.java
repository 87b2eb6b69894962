/*
 * Starts an SMS backup when its button fires, provided the email, password and folder fields are
 * all non-empty. It shows a status line and runs an SmsBackupWorker, built from the frame's fields
 * and checkboxes, on a new thread.
 */
package calmevio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BackupActionListener
  implements ActionListener
{
  private MainFrame frame;

  BackupActionListener(MainFrame frame)
  {
    this.frame = frame;
  }

  @Override
  public final void actionPerformed(ActionEvent evt)
  {
      // Any empty field returns silently, with no message in the list.
      if ((this.frame.emailField.getText().equals("")) || (this.frame.passwordField.getText().equals("")) || 
    	          (this.frame.folderField.getText().equals(""))) {
    	          return;
    	        }

    	      this.frame.addMessage("Reading SMS Messages, please wait...");
    	      SmsBackupWorker worker = new SmsBackupWorker(this.frame, this.frame.trialMode, this.frame.debugger, this.frame.emailField.getText(), this.frame.passwordField.getText(), 
    	        this.frame.folderField.getText(), this.frame.markReadBox.isSelected(), 
    	        this.frame.ignoreAddressBookBox.isSelected());
    	      // A separate thread keeps the Swing event thread free while messages are read.
    	      Thread thread = new Thread(worker);
    	      thread.start();

  }
}
