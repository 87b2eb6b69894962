/*
 * Resets the stored last row ids in the frame's settings and saves them right away. A failed save
 * is only logged to the debugger, and the reset values stay in memory.
 */
package calmevio;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ResetMouseListener extends MouseAdapter {
	private MainFrame frame;

	ResetMouseListener(MainFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public final void mousePressed(MouseEvent e)
    {
		this.frame.settings.resetLastRowIds();
        try
        {
                frame.settings.save();
        }
        catch (Exception ex)
        {
                frame.debugger.Add("Failed to write on reset last messages: " + ex.getMessage());
        }
    }
}
