/*
 * Entry point that builds the main window and makes it visible.
 */
package calmevio;

public class CalmeVio {

	public static void main(String[] args) {
        new CalmeVio();
    }
	
	public CalmeVio() {
		MainFrame window = new MainFrame();
        window.setVisible(true);
    }
		
}
