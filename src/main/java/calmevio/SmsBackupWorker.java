/*
 * Copies text messages from local phone backup databases into a Gmail IMAP folder. run connects to
 * the mail store and tries to create the folder. It then walks each backup subdirectory: it loads
 * any address-book database into the shared contacts list, reads new rows from each candidate
 * message database through readMessages, and passes each Message2 to addMessage, which builds a
 * MIME message and appends it. The window's Settings keeps, for each database path, the highest
 * appended row id, so later runs read only newer rows.
 */
package calmevio;

import iphonelibrary.Debugger;
import iphonelibrary.IPhone;
import iphonelibrary.MBDBData;
import iphonelibrary.OperatingSystem;
import iphonelibrary.Utilities;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public final class SmsBackupWorker implements Runnable {

	private String username="";
	private String password="";
	private String folderName="";
	private String backupDirectory="";
	private Debugger debugger=null;
	private boolean trialMode=true;
	private MainFrame window=null;
	
	/**
	 * Set in run and reused by addMessage, which builds every MimeMessage on this session and
	 * appends through this store.
	 */
	private Session session = null;
	private Store store=null; 
	private boolean markAsRead=true;
	private boolean hideContactNames=false;

	/**
	 * Contacts from every address-book database found so far. The list is never cleared, so later
	 * folders add to earlier ones and findContact searches all of them.
	 */
	private ArrayList contacts = new ArrayList();
	
	public SmsBackupWorker(MainFrame window, boolean trialMode, Debugger debugger, String user, String pass, String folder, boolean markRead, boolean hideContactNames) {
		this.debugger=debugger;
		this.username=user;
		this.password=pass;
		this.folderName=folder;
		this.trialMode=trialMode;
		this.window=window;
		this.markAsRead=markRead;
		this.hideContactNames=hideContactNames;
	}

	/**
	 * A failed connection, or finding no backup directory, ends the run with an error line in the
	 * window. Failures for single messages are handled inside addMessage and do not stop the loop.
	 */
	@Override
	public final void run() {

		try {
		
			this.debugger.Add("Entered run");

			// The same three file names are tried in every backup folder, and each one that exists
			// is read as a message database.
			ArrayList fileNames = new ArrayList();
			fileNames.add("3d0d7e5fb2ce288813306e4d4636395e047a3d28");
			fileNames.add("3d0d7e5fb2ce288813306e4d4636395e047a3d28.mddata");
			fileNames.add("3d0d7e5fb2ce288813306e4d4636395e047a3d28.mdbackup");

			// setup gmail

			Properties props = System.getProperties();
			props.setProperty("mail.store.protocol", "imaps");
			
			try {
				// getDefaultInstance returns a process-wide session, so the properties given on
				// the first call stay in force for later runs.
				this.session=Session.getDefaultInstance(props, null);
				this.store = this.session.getStore("imaps");
				this.store.connect("imap.gmail.com", this.username, this.password);
			}
			catch(Exception ex) {
				this.debugger.Add("Failed to establish gmail connection: " + ex.getMessage());
				this.window.addMessage("Failed to connect to gmail, are you sure your username and password are correct and that you've enabled IMAP?");
				
				throw new Exception("Failed to connect to gmail, are you sure your username and password are correct?");
			}
			
			// Any exception while creating the target folder is swallowed, and the run carries on
			// to read and append messages.
			try {
				Folder folder = this.store.getDefaultFolder();
				folder = folder.getFolder(this.folderName);
				folder.create(Folder.HOLDS_MESSAGES);
			}
			catch(Exception ex) {
				ex.getMessage();
			}

			try {
				
				String contactsPath="";
				
				this.debugger.Add("Loading contacts");
				
				// Backslash unless the library reports Mac, in which case a forward slash joins
				// folder and file names.
				char pathSeperator = '\\';
				if(Utilities.getOs()==OperatingSystem.Mac) {
					pathSeperator = '/';
				}
				
				// A non-empty override path in settings takes the place of the library's default
				// root.
				if(!this.window.settings.getOverrideBackupDirectory().equals("")) {
					
					this.debugger.Add("Detected Setting OverrideBackupDirectory Present");
					
					this.backupDirectory=this.window.settings.getOverrideBackupDirectory();
				}
				else {
					this.backupDirectory=Utilities.getRootPath(this.debugger);
				}
						
				this.debugger.Add("Iterating directories under " + this.backupDirectory);


				// Each entry is a backup folder path stored as a String; an empty list stops the
				// run with an error below.
				List folders = Utilities.getDirectories(this.debugger, this.backupDirectory);
	
				if(folders.size() > 0) {

					this.debugger.Add("Found "+folders.size() + " directories");
					
					for(int j=0; j < folders.size(); j++) {
				    	
				        String folder = (String)folders.get(j);
	                    
			            this.debugger.Add("Entered folder " + folder);

			            //check for contacts

			            contactsPath=folder + pathSeperator + "31bb7ba8914766d4ba40d6dfb6113c8b614be442";
			            
			            this.debugger.Add("Checking for AB dbs at " + contactsPath);

						File contactsDb = new File(contactsPath);
						if(contactsDb.exists()) {
							this.debugger.Add("File exists");
							this.loadContacts(contactsPath);
						}
						else {
							this.debugger.Add("File does not exist.");
						}
						
						// Each full database path keys its own last row id in settings, so the
						// same file name in two folders is tracked separately.
						for(int i=0; i < fileNames.size(); i++) {
	                    	
	                    	String smsFilePath = folder + pathSeperator + fileNames.get(i);		
	                    	
	                    	//check for sms data
	                    	
	                    	this.debugger.Add("Checking for SMS dbs at "+smsFilePath);
	                    	
	                    	File smsDb = new File(smsFilePath);
							if(smsDb.exists()) {
								this.debugger.Add("File exists");
								
								// Only rows with an id above the stored value are read, so the
								// first run for a path, where the stored value is 0, reads every
								// message.
								ArrayList messages = this.readMessages(smsFilePath, folder, this.window.settings.getLastRowId(smsFilePath));
		    	                
		    	                if(messages.size() > 0) {
		    	                	this.debugger.Add("Found " + (messages.size()) + " new messages");
		    	                	this.window.addMessage("Found " + (messages.size()) + " new messages");
			                		
		    	                	// Trial mode appends at most the first three rows returned.
		    	                	// For example, with 10 new messages, l runs 0, 1, 2, and the
		    	                	// stored row id moves only to the ids actually appended.
		    	                	if(this.trialMode==true) {
			                			for(int l=0; l < 3 && l < messages.size(); l++) {
			                				this.window.addMessage("Adding message " + (l + 1));
			                				this.addMessage((Message2)messages.get(l), smsFilePath);
			                			}
			                			this.window.addMessage("Stopping backup, this is a trial.");
			                		}
			                		else {
		                      	        for(int l=0; l < messages.size(); l++) {
			                				this.window.addMessage("Adding message " + (l + 1));
		                      	        	this.addMessage((Message2)messages.get(l), smsFilePath);
			                			}
			                		}
		                        }
		                        else {
		                        	this.debugger.Add("No messages found in database");
			                    }
							}
							else {
								this.debugger.Add("File does not exist.");
							}
	                        
	    				}		
	                }
				}
			    else {
			    	this.debugger.Add("No directories were found.");
	            	this.window.addMessage("No IPhone backups were found.");
			    	throw new Exception("No IPhone backups are present.  Please contact support.");
			    }
			
			}
            catch(Exception ex) {
                throw ex;
            }
            
            this.window.addMessage("All done!");
			this.debugger.Add("Leaving run");
            
		}
		catch(Exception ex) {
			this.debugger.Add("Error in run: " + ex.getMessage());
			this.window.addMessage("There was an error: " + ex.getMessage());
		}
		finally {
			// The store is closed after every run, so its connection to gmail ends with it.
			try { if(this.store!=null) { this.store.close(); } } catch(Exception ex) { }
		}

    }

	/**
	 * Appends one message to the configured folder. On success it raises the stored row id for its
	 * database path and saves settings right away, so progress is written after each appended
	 * message. On any failure it logs and shows the error and leaves the stored id unchanged.
	 */
	private void addMessage(Message2 sms, String smsFilePath) {

		this.debugger.Add("Entered addmessage with parameters");
		// Relies on a non-null contact and date, which readMessages sets for every message it
		// builds.
		this.debugger.Add("contact = " + sms.getContact().getFirstName() +" " + sms.getContact().getLastName() + " (" + sms.getContact().getAddress() + ")");
		this.debugger.Add("id = " + sms.getId());
		this.debugger.Add("date = " + sms.getDate().toString());
		this.debugger.Add("text = " + sms.getText());
			
		// add message to gmail using IMAP
		if(sms.getText()!=null) {
				
			try {
				// reconnect to gmail if needed
				if(this.store.isConnected()==false) {
					this.store.connect("imap.gmail.com", this.username, this.password);
				}
				
				Folder folder = this.store.getFolder(this.folderName);
				
				MimeMessage msg = new MimeMessage(session);
				
				InternetAddress address = null;
					
				// For a received message the contact is the sender and the account owner is the
				// recipient; for a sent message the roles are swapped.
				if(sms.getDirection()==2) { //incoming, set from as sender
					String sAddress = sms.getContact().getAddress();
					// An address without an @, such as the number 5551234, is given a fixed domain
					// and becomes 5551234@unknown.
					if(sAddress.contains("@")==false) {
						sAddress+="@unknown";
					}
					
					address = new InternetAddress(sAddress);
					
					if(this.hideContactNames==false) {
						address.setPersonal(sms.getContact().getFirstName() + " " + sms.getContact().getLastName());
					}
				}
				else {
					address = new InternetAddress(this.username);
				}
				
				msg.setFrom(address);
				
				// With names hidden, the subject shows the raw address instead of the contact's
				// first and last name.
				if(this.hideContactNames==true) {
					msg.setSubject("SMS With "+sms.getContact().getAddress(), "utf-8");
				}
				else {
					msg.setSubject("SMS With "+sms.getContact().getFirstName() + " " + sms.getContact().getLastName(), "utf-8");
				}
				// The database row id becomes the Message-ID header, so the same row produces the
				// same header on every run.
				msg.addHeader("Message-ID", String.valueOf(sms.getId()));
				msg.setSentDate(sms.getDate());
				
				if(sms.getDirection()==2) { //incoming, send to self
					msg.addRecipient(Message.RecipientType.TO, new InternetAddress(this.username));
				}
				else {
					String sAddress = sms.getContact().getAddress();
					if(sAddress.contains("@")==false) {
						sAddress+="@unknown";
					}
					
					address = new InternetAddress(sAddress);
					
					if(this.hideContactNames==false) {
						address.setPersonal(sms.getContact().getFirstName() + " " + sms.getContact().getLastName());
					}
					
					msg.addRecipient(Message.RecipientType.TO, address);
				}
				
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setHeader("Content-Type", "text/plain; charset=\"utf-8\"");
				// Trial mode prefixes the body text so trial copies can be recognised in the
				// mailbox.
				if(this.trialMode==true) {
					messageBodyPart.setContent("TRIAL MODE: "+sms.getText(), "text/plain; charset=utf-8");
				}
				else {
					messageBodyPart.setContent(sms.getText(), "text/plain; charset=utf-8");
				}

				Multipart multipart = new MimeMultipart();
				
				multipart.addBodyPart(messageBodyPart);
				
				// The seen flag is set before the append, so the message is handed to the server
				// as already read.
				if(this.markAsRead==true) {
					msg.setFlag(Flags.Flag.SEEN, true);
				}

				// Each attachment becomes its own part, named by row id, index and extension: the
				// second attachment of row 41 with .png is named 41-1.png.
				for(int j=0; j < sms.getAttachments().size(); j++) {
					
					messageBodyPart = new MimeBodyPart();
					
					FileDataSource source = new FileDataSource(((Attachment)sms.getAttachments().get(j)).getPath());
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(sms.getId() + "-" + j + ((Attachment)sms.getAttachments().get(j)).getExtension());
					multipart.addBodyPart(messageBodyPart);

				}
				
				msg.setContent(multipart);
				
				folder.appendMessages(new Message[] {msg});
				
				// Only a higher id replaces the stored value, so appending rows out of order never
				// lowers it.
				if(sms.getId() > this.window.settings.getLastRowId(smsFilePath)) {
					this.window.settings.setLastRowId(smsFilePath, sms.getId());
					this.window.settings.save();
				}
				
			}
			catch(Exception ex) {
				this.debugger.Add("Failed to add message: " + ex.getMessage());
				this.window.addMessage("Failed to add message: " + ex.getMessage());
			}
			
		}
		else {
			this.window.addMessage("No text data found for this message, skipping.");
		}

	}

	/**
	 * Reads every message row with an id above lastRowId from one SQLite database and turns each
	 * row into a Message2. Any exception stops the reading and is only logged, so the caller gets
	 * the messages built up to that point, possibly none.
	 */
	private ArrayList readMessages(String smsFilePath, String folder, int lastRowId) {

		IPhone iphone = null;
		
		try { iphone = new IPhone(this.backupDirectory, this.debugger, "IPHONE_LIBRARY_KEY_PLACEHOLDER"); }
		catch(Exception ex) {
			this.debugger.Add("Failed to load iphone object: " + ex.getMessage());
		}
		
		this.debugger.Add("Entered readsql(" + smsFilePath + ")");
        ArrayList messages = new ArrayList();
        Connection connection = null;
        
        try {
        
        	Class.forName("org.sqlite.JDBC");
        	connection = DriverManager.getConnection("jdbc:sqlite:"+smsFilePath);
			
            Statement statement = connection.createStatement();
            
            StringBuilder sql = new StringBuilder();
            // This total covers all rows, not just the new ones, and is used only as the
            // denominator in progress lines.
            sql.append("SELECT COUNT(ROWID) AS count FROM message");
                    
            ResultSet rs = statement.executeQuery(sql.toString()); 
            rs.next();
            
            int messageCount=rs.getInt("count");
            rs.close();
            
            Hashtable handleAddresses = new Hashtable();
            
            statement = connection.createStatement();
            
            sql = new StringBuilder();
            // Maps each numeric handle id to its address text, decoded as UTF-8 from raw bytes, so
            // messages can look up their address by handle_id.
            sql.append("SELECT ROWID, id FROM handle");
                    
            rs = statement.executeQuery(sql.toString()); 
            while(rs.next()) {
                handleAddresses.put(rs.getInt("ROWID"), new String(rs.getBytes("id"), "UTF-8"));
            }
        
            statement = connection.createStatement();
            
			sql = new StringBuilder();
			
			sql.append("select");
            sql.append(" msg.date AS date,");
            sql.append(" msg.ROWID AS ROWID,");
		    sql.append(" msg.text AS text,");
		    sql.append(" msg.is_from_me AS is_from_me,");
            sql.append(" msg.handle_id AS handle_id");
            sql.append(" from message msg");
            // There is no ORDER BY, so rows arrive in whatever order SQLite returns them.
            sql.append(" where msg.ROWID > " + lastRowId);
			
            rs = statement.executeQuery(sql.toString());
            
            int j=1;
             
            while(rs.next()) {
            
            	// With 250 new rows out of 900 in total, the window shows 100 of 900 and then 200
            	// of 900.
            	if(j%100 == 0) {
            		this.window.addMessage("Reading messages: " + j + " of " + messageCount);
            	}
            	
            	Message2 m = new Message2();

            	int rowId=rs.getInt("ROWID");

            	m.setId(rowId);
            	
            	// A null text column becomes an empty string, so the text is never null.
            	if(rs.getBytes("text")!=null) {
            		m.setText(new String(rs.getBytes("text"), "UTF-8"));
            	}
            	else {
            		m.setText("");
            	}
            	
				// The column value is treated as seconds, turned into milliseconds and then moved
				// forward 31 calendar years.
				Date date = new Date(rs.getLong("date")*1000);
    			Calendar cal = Calendar.getInstance();
    			cal.setTime(date);
    			cal.add(Calendar.YEAR, 31);
				m.setDate(cal.getTime());

            	String address="";
            	if(rs.getInt("handle_id")==0) { //no handle, use a placeholder number
	            	address="0000000000";
	            }
	            else {
	            	address=((String)handleAddresses.get(rs.getInt("handle_id")));
	            }
	            
            	address=Utilities.normalizeNumber(address);
            	
            	Contact c = this.findContact(address);
					
				// An address with no matching contact gets a new Unknown Unknown contact that
				// carries the normalised address.
				if(c==null) {
					m.setContact(new Contact("Unknown", "Unknown", address));
				}
				else {
					m.setContact(c);
				}
				
				//check for attachments
				
				Statement statement2 = connection.createStatement();
		            
				sql = new StringBuilder();
				sql.append("select");
				sql.append(" attach.filename AS filename,");
				sql.append(" attach.mime_type AS mime_type");
				sql.append(" from attachment attach ");
			    sql.append(" INNER JOIN message_attachment_join maj ON maj.attachment_id = attach.ROWID");
			    sql.append(" WHERE maj.message_id = " + rowId+";");
			
				
				ResultSet rss = statement2.executeQuery(sql.toString());
				// Without the library object no attachment file can be found, so the message is
				// read without its attachments.
		    	while(iphone!=null && rss.next()) {
			    	
		    		// The full media list is fetched again for every attachment row and scanned
		    		// from the start.
		    		ArrayList allFiles = iphone.getMediaItems();
					
					for(int i=0; i < allFiles.size(); i++) {

						MBDBData d = (MBDBData)allFiles.get(i);
							
						// The database path is compared after removing /var/mobile/ and every ~/,
						// so ~/Library/x.jpg matches a backup entry named Library/x.jpg.
						if(d.filename.equals(rss.getString("filename").replace("/var/mobile/", "").replace("~/", ""))) {
							
							// Any mime type not listed below keeps the .jpg default.
							String ext = ".jpg";
							String type = rss.getString("mime_type");
							
							if(type.equals("text/plain")) {
								ext = ".txt";
							}
							else if(type.equals("image/png")) {
								ext = ".png";
							}
							else if(type.equals("application/smil")) {
								ext = ".smil";
							}
							else if(type.equals("video/3gpp")) {
								ext = ".3gp";
							}
							else if(type.equals("video/quicktime")) {
								ext = ".mov";
							}
							
							char pathSeperator = '\\';
							if(Utilities.getOs()==OperatingSystem.Mac) {
								pathSeperator = '/';
							}
							
							m.addAttachment(new Attachment(folder + pathSeperator + Utilities.SHA1(d.domain + "-" + d.filename), ext));
								
						}
					}
		    		
		    	}
		    	statement2.close();
				
				// is_from_me equal to 1 gives direction 3; every other value counts as received
				// (2).
				if(rs.getInt("is_from_me")==1) {
					m.setDirection(3);
				}
				else {
					m.setDirection(2);
				}
				
				messages.add(m);
            	
				j++;
            }
            
        }
        catch(Exception ex) {
        	this.debugger.Add("Failed to read sql database: " + ex.getMessage());
        }
        finally {
        	try { if(connection!=null) { connection.close(); } } catch(Exception ex) { }
        }
        
        return messages;
		
	}

	/**
	 * Adds one Contact for each row with property 3, pairing its value with the person's first and
	 * last name. Null columns become empty strings, and the value is normalised so findContact can
	 * compare it. A failure is logged, and the contacts added before it stay in the list.
	 */
	@SuppressWarnings("unchecked")
	private void loadContacts(String contactsPath) {

		this.debugger.Add("Entered LoadContacts(" + contactsPath + ")");
		Connection connection = null;
		
        try {
        
        	Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:"+contactsPath);
			
            Statement statement = connection.createStatement();
            
			StringBuilder sql = new StringBuilder();
			
			sql.append("SELECT ABMultiValue.value, ABPerson.First, ABPerson.Last FROM ABMultiValue, ABPerson WHERE ABMultiValue.record_id = ABPerson.ROWID AND property = 3");
            
			ResultSet rs = statement.executeQuery(sql.toString());
            
            while(rs.next()) {
	            String firstName="";
            	if(rs.getBytes("First")!=null) {
            		firstName=new String(rs.getBytes("First"), "UTF-8");
            	}
            	
            	String lastName="";
            	if(rs.getBytes("Last")!=null) {
            		lastName=new String(rs.getBytes("Last"), "UTF-8");
            	}
            	
            	String value="";
            	if(rs.getBytes("value")!=null) {
            		value=Utilities.normalizeNumber(new String(rs.getBytes("value"), "UTF-8"));
            	}
            	
            	Contact c = new Contact(firstName, lastName, value);
		    		
		    	this.contacts.add(c);
	        	
            }
            
        }
        catch(Exception ex) {
        	this.debugger.Add("Failed to read contacts sql database: " + ex.getMessage());
        }
        finally {
        	try { if(connection!=null) { connection.close(); } } catch(Exception ex) { }
        }
        
	}

	/**
	 * Returns the first contact whose address equals the normalised address. Failing that, it
	 * returns the first one equal to the address without its first character, otherwise null; for
	 * example, 15551234 matches a contact stored as 5551234 on the second pass.
	 */
	private Contact findContact(String address)  {
		
		Contact res = null;
		
		address=Utilities.normalizeNumber(address);
		
		for(int i=0; i < this.contacts.size(); i++) {
			if(((Contact)this.contacts.get(i)).getAddress().equals(address)) {
				res=(Contact)this.contacts.get(i);
				return res;
			}
		}
		
		for(int i=0; i < this.contacts.size(); i++) {
			if(((Contact)this.contacts.get(i)).getAddress().equals(address.substring(1))) {
				res=(Contact)this.contacts.get(i);
				return res;
			}
		}

		return res;		
	}
		
}
