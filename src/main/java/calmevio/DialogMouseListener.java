/*
 * Keeps the LicenseDialog passed at construction and takes no action when the mouse is pressed.
 */
package calmevio;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DialogMouseListener extends MouseAdapter {
	private LicenseDialog dialog;

	DialogMouseListener(LicenseDialog dialog)
	{
	   this.dialog = dialog;
	   
	}

	@Override
	public final void mousePressed(MouseEvent e)
	{
	}
}
