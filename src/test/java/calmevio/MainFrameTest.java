/*
 * Tests the whole program through its Swing windows. start points user.home at a temporary folder,
 * calls CalmeVio.main and returns the showing MainFrame. The static helpers find windows, walk
 * component trees to buttons and the message list, and send mouse presses; SmsBackupWorkerTest
 * imports them. Each test starts its own program in its own folder, and closeWindows disposes
 * every window afterwards so that showing never returns a window left over from an earlier test.
 */
package calmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Start, licence activation and exit, through the windows that CalmeVio.main opens.
 */
public class MainFrameTest {

	@Rule
	public final TemporaryFolder home = new TemporaryFolder();

	@After
	public void closeWindows() {
		disposeWindows();
	}

	static void disposeWindows() {
		for(Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	/** Starts the program the way main does, with user.home in the given folder. */
	static MainFrame start(File home) {
		System.setProperty("user.home", home.getPath());
		CalmeVio.main(new String[0]);
		// Returns null when no MainFrame is showing, since showing returns null.
		return (MainFrame)showing(w -> w instanceof MainFrame);
	}

	static Window showing(Predicate<Window> wanted) {
		for(Window window : Window.getWindows()) {
			// Disposed windows stay in getWindows, so the isShowing check is what skips them; the
			// first match in getWindows order wins.
			if(window.isShowing() && wanted.test(window)) {
				return window;
			}
		}
		return null;
	}

	static Component find(Component root, Predicate<Component> wanted) {
		if(wanted.test(root)) {
			return root;
		}
		// A JMenu keeps its items in its popup rather than among its own components, so
		// getMenuComponents is needed to reach them; the search is depth-first and returns the
		// first match.
		Component[] children = root instanceof JMenu ? ((JMenu)root).getMenuComponents()
				: root instanceof Container ? ((Container)root).getComponents() : new Component[0];
		for(Component child : children) {
			Component found = find(child, wanted);
			if(found != null) {
				return found;
			}
		}
		return null;
	}

	static AbstractButton button(Component root, String text) {
		return (AbstractButton)find(root, c -> c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()));
	}

	/** A mouse press, which is what the menu items listen for. */
	static void press(Component item) {
		// dispatchEvent delivers the press at once on the calling thread, so the listeners have
		// run by the time press returns, and an exception they throw reaches the caller.
		item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
	}

	static List<String> messages(MainFrame frame) {
		// The first JList found in the frame is taken as the message list.
		ListModel model = ((JList)find(frame, c -> c instanceof JList)).getModel();
		List<String> lines = new ArrayList<>();
		for(int i=0; i < model.getSize(); i++) {
			lines.add((String)model.getElementAt(i));
		}
		return lines;
	}

	static File settingsFile(File home) {
		// Mirrors the non-Windows save location that Utilities.getSaveLocation builds under
		// user.home.
		return new File(home, "Library/Application Support/CalmeVio/settings.xml");
	}

	@Test
	public void startChecksForUpdatesAndRunsInTrialMode() {
		MainFrame frame = start(this.home.getRoot());

		assertEquals("Samplesoft IPhone SMS To Gmail", frame.getTitle());
		// Api never reports an update and refuses every licence, so a fresh start adds exactly
		// these three lines in this order.
		assertEquals(Arrays.asList("Checking for updates...", "No updates required.", "Program is running in trial mode."), messages(frame));
		assertTrue(frame.trialMode);
		assertTrue(settingsFile(this.home.getRoot()).exists());
		// Debugger appends "debug.log" to the folder it is given, which is the settings file's
		// folder.
		assertTrue(new File(settingsFile(this.home.getRoot()).getParentFile(), "debug.log").exists());
	}

	@Test(timeout = 60000)
	public void activationIsRefusedAndSavesNoLicense() throws Exception {
		MainFrame frame = start(this.home.getRoot());
		press(button(frame, "Activate"));
		LicenseDialog dialog = (LicenseDialog)showing(w -> w instanceof LicenseDialog);
		AbstractButton ok = button(dialog, "OK");

		// With an empty key the click must return without any dialog; invokeAndWait runs it on the
		// event thread and waits for it.
		SwingUtilities.invokeAndWait(ok::doClick);
		assertEquals(null, showing(w -> w instanceof JDialog));

		dialog.licenseField.setText("ABCD-1234");
		// invokeLater is used because the refusal box is modal and would block an invokeAndWait;
		// the loop polls until it shows, and the test timeout bounds the wait.
		SwingUtilities.invokeLater(ok::doClick);
		Window box;
		while((box = showing(w -> w instanceof JDialog)) == null) {
			Thread.sleep(50);
		}
		JOptionPane pane = (JOptionPane)find(box, c -> c instanceof JOptionPane);
		assertEquals("That license key could not be activated.  Please contact support.", pane.getMessage());
		SwingUtilities.invokeAndWait(box::dispose);
		// After the refusal, the key must be neither in memory nor in the saved file.
		assertEquals("", frame.settings.getLicense());
		assertFalse(new String(Files.readAllBytes(settingsFile(this.home.getRoot()).toPath())).contains("ABCD-1234"));

		press(button(dialog, "Cancel"));
		assertFalse(dialog.isVisible());
	}

	@Test
	public void exitSavesSettingsThenExits() {
		MainFrame frame = start(this.home.getRoot());
		// The file is deleted after the change, so finding the row id at the end proves that Exit
		// wrote the settings again.
		frame.settings.setLastRowId("/backup/sms.db", 7);
		settingsFile(this.home.getRoot()).delete();

		// checkExit turns System.exit into an exception that carries the status; the empty
		// checkPermission allows everything else, including the reset in the finally block.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			press(button(frame, "Exit"));
		}
		catch(SecurityException ex) {
			exit = ex.getMessage();
		}
		finally {
			System.setSecurityManager(null);
		}

		assertEquals("exit 0", exit);
		assertEquals(7, new Settings(settingsFile(this.home.getRoot()).getPath()).getLastRowId("/backup/sms.db"));
	}

}
