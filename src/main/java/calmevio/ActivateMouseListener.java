/*
 * Opens a new LicenseDialog, built from the frame's settings and Api, each time the mouse is
 * pressed on its component.
 */
package calmevio;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ActivateMouseListener extends MouseAdapter {
	private MainFrame frame;

	ActivateMouseListener(MainFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public final void mousePressed(MouseEvent e)
	{
		LicenseDialog dialog = new LicenseDialog(frame.settings, frame.api);
		dialog.setVisible(true);
	}
}
