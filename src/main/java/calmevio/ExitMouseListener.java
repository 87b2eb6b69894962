/*
 * Forwards mouse presses to MainFrame.exitItemMousePressed, which saves the settings and then ends
 * the JVM.
 */
package calmevio;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ExitMouseListener extends MouseAdapter {
	private MainFrame frame;

	ExitMouseListener(MainFrame frame)
	{
	   this.frame = frame;
	   
	}

	@Override
	public final void mousePressed(MouseEvent e)
	{
	   MainFrame.exitItemMousePressed(this.frame, e);
	}
}
