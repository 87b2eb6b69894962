package calmevio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogActionListener
	implements ActionListener
{
  private LicenseDialog dialog;

  DialogActionListener(LicenseDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public final void actionPerformed(ActionEvent evt)
  {
    // Passes every action event to the dialog this listener was created for.
    this.dialog.okButtonActionPerformed(evt);
  }
}
