/*
 * Runs Backup and Reset end to end. makeBackup writes one device folder with an SQLite message
 * database, an address-book database, a Manifest.mbdb and one attachment file. The program is then
 * started on a temporary home through MainFrameTest.start. backup clicks the button and polls the
 * message list until a final line appears, and folder reads the resulting IMAP folder back with
 * peek on, so reading leaves the flags unchanged. The tests also read the settings file, which
 * records the last copied row id under the full path of the message database.
 */
package calmevio;

import static calmevio.MainFrameTest.button;
import static calmevio.MainFrameTest.disposeWindows;
import static calmevio.MainFrameTest.messages;
import static calmevio.MainFrameTest.press;
import static calmevio.MainFrameTest.settingsFile;
import static calmevio.MainFrameTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import iphonelibrary.Utilities;

/**
 * Backup and Reset against an in-process GreenMail, which the surefire settings (stubs/hosts and
 * mail.imaps.port) put in Gmail's place.
 */
public class SmsBackupWorkerTest {

	/**
	 * The file name under which the message database is written into the device folder.
	 */
	static final String SMS_DB = "3d0d7e5fb2ce288813306e4d4636395e047a3d28";
	/**
	 * Relative to the media domain; the attachment row stores it behind "/var/mobile/".
	 */
	static final String PICTURE = "Library/SMS/Attachments/ab/cat.png";
	/**
	 * Written as the attachment file and compared byte for byte after it comes back from the mail
	 * server.
	 */
	static final byte[] PICTURE_BYTES = {(byte)0x89, 'P', 'N', 'G'};

	@Rule
	public final TemporaryFolder home = new TemporaryFolder();

	/**
	 * folder() logs in with this same user and password.
	 */
	@Rule
	public final GreenMailRule gmail = new GreenMailRule(ServerSetupTest.IMAPS)
		.withConfiguration(GreenMailConfiguration.aConfig().withUser("me@example.com", "secret"));

	@After
	public void closeWindows() {
		disposeWindows();
	}

	/**
	 * A backup folder of two contacts and five messages, sent and received, the third with a
	 * picture that the Manifest.mbdb lists behind a record of another domain.
	 */
	static File makeBackup(File root) throws Exception {
		File device = new File(root, "device1");
		device.mkdirs();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(device, SMS_DB))) {
			execute(c, "create table message(ROWID integer primary key, text text, date integer, is_from_me integer, handle_id integer)",
					"create table handle(ROWID integer primary key, id text)",
					"create table attachment(ROWID integer primary key, filename text, mime_type text)",
					"create table message_attachment_join(message_id integer, attachment_id integer)");
			insert(c, "handle", new Object[] {1, "+15551234567"}, new Object[] {2, "+15559876543"});
			// Rows 2 and 5 have is_from_me 1, and row 5's handle_id 0 matches no handle row; the
			// tests expect an all-zero address for that message.
			insert(c, "message", new Object[] {1, "Hi from Alice", 700000000, 0, 1}, new Object[] {2, "Hello Bob", 700000100, 1, 2},
					new Object[] {3, "Picture", 700000200, 0, 1}, new Object[] {4, "Fourth", 700000300, 0, 2},
					new Object[] {5, "Fifth", 700000400, 1, 0});
			insert(c, "attachment", new Object[] {1, "/var/mobile/" + PICTURE, "image/png"});
			insert(c, "message_attachment_join", new Object[] {3, 1});
		}
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(device, "31bb7ba8914766d4ba40d6dfb6113c8b614be442"))) {
			execute(c, "create table ABPerson(ROWID integer primary key, First text, Last text)",
					"create table ABMultiValue(record_id integer, property integer, value text)");
			insert(c, "ABPerson", new Object[] {1, "Alice", "Smith"}, new Object[] {2, "Bob", "Jones"});
			// The property 3 values are phone numbers written in other styles than the handles;
			// normalizeNumber keeps only digits, so "+1 (555) 123-4567" and "+15551234567" both
			// become "15551234567".
			insert(c, "ABMultiValue", new Object[] {1, 3, "+1 (555) 123-4567"}, new Object[] {2, 3, "555-987-6543"},
					new Object[] {2, 4, "bob@example.com"});
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(device, "Manifest.mbdb")))) {
			// IPhone.readManifest checks only that the first four bytes spell "mbdb" and skips the
			// other two.
			out.write(new byte[] {'m', 'b', 'd', 'b', 5, 0});
			// This record carries one property pair and comes first, so the reader must skip its
			// property strings correctly to reach the media record behind it.
			record(out, "HomeDomain", "Library/Preferences/a.plist", "name", "value");
			record(out, "MediaDomain", PICTURE);
		}
		// The attachment is stored under the SHA-1 of the domain, a dash and the path, as the file
		// name the program must derive from the manifest record.
		Files.write(new File(device, Utilities.SHA1("MediaDomain-" + PICTURE)).toPath(), PICTURE_BYTES);
		return device;
	}

	static void execute(Connection c, String... sql) throws Exception {
		try (Statement statement = c.createStatement()) {
			for(String s : sql) {
				statement.execute(s);
			}
		}
	}

	static void insert(Connection c, String table, Object[]... rows) throws Exception {
		// The number of placeholders comes from the first row, so every row must have as many
		// values.
		String marks = String.join(",", Collections.nCopies(rows[0].length, "?"));
		try (PreparedStatement statement = c.prepareStatement("insert into " + table + " values(" + marks + ")")) {
			for(Object[] row : rows) {
				for(int i=0; i < row.length; i++) {
					statement.setObject(i + 1, row[i]);
				}
				statement.executeUpdate();
			}
		}
	}

	/** One mbdb record: domain, path, no link, hash or key, the fixed fields, then property pairs. */
	static void record(DataOutputStream out, String domain, String path, String... properties) throws Exception {
		text(out, domain);
		text(out, path);
		// Three lengths of 0xFFFF, which readString turns into empty strings.
		for(int i=0; i < 3; i++) {
			out.writeShort(0xFFFF);
		}
		// 39 zero bytes for the fixed fields (2+8+4+4+4+4+4+8+1), the same sum that readManifest
		// skips.
		out.write(new byte[2 + 8 + 4 + 4 + 4 + 4 + 4 + 8 + 1]);
		// The count is of pairs, so two strings are written for each: "name", "value" gives a
		// count of 1.
		out.writeByte(properties.length / 2);
		for(String p : properties) {
			text(out, p);
		}
	}

	static void text(DataOutputStream out, String s) throws Exception {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, written big-endian in 16 bits.
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	static File backupRoot(File home) {
		// The non-Windows path that Utilities.getRootPath returns.
		return new File(home, "Library/Application Support/MobileSync/Backup");
	}

	/** Clicks Backup with the given fields and returns the lines that the run added to the list. */
	static List<String> backup(MainFrame frame, String email, String password) throws Exception {
		frame.emailField.setText(email);
		frame.passwordField.setText(password);
		// Counting first lets the method return only this run's lines, and the size check below
		// keeps an earlier run's "All done!" from ending the wait.
		int before = messages(frame).size();
		button(frame, "Backup").doClick();
		// Polls for up to 600 × 50 ms, that is 30 seconds.
		for(int i=0; i < 600; i++) {
			List<String> lines = messages(frame);
			String last = lines.get(lines.size() - 1);
			if(lines.size() > before && (last.equals("All done!") || last.startsWith("There was an error"))) {
				return lines.subList(before, lines.size());
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Backup did not finish: " + messages(frame));
	}

	static Message[] folder(String name) throws Exception {
		// The system properties serve as defaults, so the mail.imaps settings of the test run also
		// apply to this session.
		Properties reader = new Properties(System.getProperties());
		// Reading must not set the Seen flag that the tests check.
		reader.setProperty("mail.imaps.peek", "true");
		Store store = Session.getInstance(reader).getStore("imaps");
		store.connect("imap.gmail.com", "me@example.com", "secret");
		Folder folder = store.getFolder(name);
		folder.open(Folder.READ_ONLY);
		return folder.getMessages();
	}

	static String body(Message m) throws Exception {
		// Every copied message is multipart with the text as part 0.
		return (String)((Multipart)m.getContent()).getBodyPart(0).getContent();
	}

	static InternetAddress from(Message m) throws Exception {
		return (InternetAddress)m.getFrom()[0];
	}

	static InternetAddress to(Message m) throws Exception {
		return (InternetAddress)m.getRecipients(Message.RecipientType.TO)[0];
	}

	@Test
	public void trialBackupCopiesThreeMessagesAndGoesOnFromThere() throws Exception {
		makeBackup(backupRoot(this.home.getRoot()));
		MainFrame frame = start(this.home.getRoot());

		List<String> added = backup(frame, "me@example.com", "secret");

		// Five rows are new, but the trial stops after three.
		assertEquals(Arrays.asList("Reading SMS Messages, please wait...", "Found 5 new messages", "Adding message 1", "Adding message 2",
				"Adding message 3", "Stopping backup, this is a trial.", "All done!"), added);
		Message[] copied = folder("SMS");
		assertEquals(3, copied.length);
		assertEquals("TRIAL MODE: Hi from Alice", body(copied[0]));
		// The sender is the normalized number with "@unknown", and the contact's name is the
		// personal part.
		assertEquals("15551234567@unknown", from(copied[0]).getAddress());
		assertEquals("Alice Smith", from(copied[0]).getPersonal());
		assertEquals("me@example.com", to(copied[0]).getAddress());
		assertEquals("SMS With Alice Smith", copied[0].getSubject());
		assertTrue(copied[0].isSet(Flags.Flag.SEEN));
		assertEquals("me@example.com", from(copied[1]).getAddress());
		assertEquals("Bob Jones", to(copied[1]).getPersonal());
		assertEquals("5559876543@unknown", to(copied[1]).getAddress());
		Multipart withPicture = (Multipart)copied[2].getContent();
		assertEquals(2, withPicture.getCount());
		assertEquals("3-0.png", withPicture.getBodyPart(1).getFileName());
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		withPicture.getBodyPart(1).getDataHandler().writeTo(picture);
		assertArrayEquals(PICTURE_BYTES, picture.toByteArray());
		String smsDb = new File(backupRoot(this.home.getRoot()), "device1/" + SMS_DB).getPath();
		// Row id 3 is saved for this database path, so the next run starts after message 3.
		assertEquals(3, new Settings(settingsFile(this.home.getRoot()).getPath()).getLastRowId(smsDb));

		// The second run copies rows 4 and 5, making five in all.
		backup(frame, "me@example.com", "secret");

		copied = folder("SMS");
		assertEquals(5, copied.length);
		assertEquals("TRIAL MODE: Fourth", body(copied[3]));
		assertEquals("0000000000@unknown", to(copied[4]).getAddress());
	}

	@Test
	public void licensedRunCopiesAllFromOverrideDirectoryWithoutNamesOrSeenFlag() throws Exception {
		File elsewhere = this.home.newFolder("elsewhere");
		makeBackup(elsewhere);
		settingsFile(this.home.getRoot()).getParentFile().mkdirs();
		// An empty licence and an override directory make the program read backups from elsewhere
		// instead of the default root.
		Files.write(settingsFile(this.home.getRoot()).toPath(), ("<settings><license/><overridebackupdirectory>" + elsewhere.getPath()
				+ "</overridebackupdirectory><stores/></settings>").getBytes(StandardCharsets.UTF_8));
		MainFrame frame = start(this.home.getRoot());

		// The worker is built directly and run on the test thread, so it has finished when run
		// returns; with these arguments the test expects all five messages, with no names and no
		// Seen flag.
		new SmsBackupWorker(frame, false, frame.debugger, "me@example.com", "secret", "Texts", false, true).run();

		assertEquals("All done!", messages(frame).get(messages(frame).size() - 1));
		Message[] copied = folder("Texts");
		assertEquals(5, copied.length);
		assertEquals("Hi from Alice", body(copied[0]));
		// Without a name, the subject carries the normalized number.
		assertEquals("SMS With 15551234567", copied[0].getSubject());
		assertEquals(null, from(copied[0]).getPersonal());
		assertFalse(copied[0].isSet(Flags.Flag.SEEN));
		assertEquals("Fifth", body(copied[4]));
	}

	@Test
	public void failedBackupsReportInTheList() throws Exception {
		MainFrame frame = start(this.home.getRoot());
		int before = messages(frame).size();

		// With an empty folder field, Backup adds no lines within half a second.
		frame.folderField.setText("");
		frame.emailField.setText("me@example.com");
		frame.passwordField.setText("secret");
		button(frame, "Backup").doClick();
		Thread.sleep(500);
		assertEquals(before, messages(frame).size());

		frame.folderField.setText("SMS");
		assertEquals(Arrays.asList("Reading SMS Messages, please wait...",
				"Failed to connect to gmail, are you sure your username and password are correct and that you've enabled IMAP?",
				"There was an error: Failed to connect to gmail, are you sure your username and password are correct?"),
				backup(frame, "me@example.com", "wrong"));

		// The password is right, but makeBackup was not called, so the default root holds no
		// backups.
		assertEquals(Arrays.asList("Reading SMS Messages, please wait...", "No IPhone backups were found.",
				"There was an error: No IPhone backups are present.  Please contact support."),
				backup(frame, "me@example.com", "secret"));
	}

	@Test
	public void resetLetsTheNextBackupCopyTheFirstMessageAgain() throws Exception {
		makeBackup(backupRoot(this.home.getRoot()));
		MainFrame frame = start(this.home.getRoot());
		backup(frame, "me@example.com", "secret");

		// Message Counter clears the stored row id, so the next run copies from message 1 again: 3
		// + 3 gives six messages, and the fourth is Alice's first message.
		press(button(frame, "Message Counter"));
		backup(frame, "me@example.com", "secret");

		Message[] copied = folder("SMS");
		assertEquals(6, copied.length);
		assertEquals("TRIAL MODE: Hi from Alice", body(copied[3]));
	}

}
