/*
 * Hides the given license dialog as soon as a mouse button is pressed on the component it listens
 * to.
 */
package calmevio;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class CancelMouseListener extends MouseAdapter {
	private LicenseDialog dialog;
	CancelMouseListener(LicenseDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public final void mousePressed(MouseEvent evt) {
		this.dialog.setVisible(false);
} }
