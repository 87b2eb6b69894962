/*
 * Action listener that MainFrame attaches to its password field; its handler takes no action, so
 * pressing Enter there starts nothing.
 */
package calmevio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PasswordActionListener
	implements ActionListener
{
	private MainFrame frame;
  
  	PasswordActionListener(MainFrame frame)
  	{
  		this.frame = frame;
  	}
  
  	@Override
  	public final void actionPerformed(ActionEvent evt)
  	{
  	}
}
