/*
 * Mutable record of one text message read from a backup: its row id, contact, text, time,
 * direction and attached files. Readers fill it through the setters, and the sender reads it back.
 */
package calmevio;

import java.util.ArrayList;
import java.util.Date;

public final class Message2 {
	
	private int id=0;
	private Contact contact;
	private String text="";
	private Date date=null;
	/**
	 * 2 marks a received message and 3 one sent from the device; a new object starts as received.
	 */
	private int direction=2;
	
	private ArrayList attachments = new ArrayList();
	
	public final  void setId(int id) {
		this.id=id;
	}
	
	public final void setContact(Contact contact) {
		this.contact=contact;
	}
	
	public final void setText(String text) {
		this.text=text;
	}
	
	public final void setDate(Date date) {
		this.date=date;
	}
	
	public final void setDirection(int direction) {
		this.direction=direction;
	}
	
	public final int getId() {
		return this.id;
	}
	
	public final Contact getContact() {
		return this.contact;
	}
	public final String getText() {
		return this.text;
	}
	public final Date getDate() {
		return this.date;
	}
	
	public final int getDirection() {
		return this.direction;
	}
	
	/**
	 * Returns the field itself, so changes made through the returned list change this message.
	 */
	public final ArrayList getAttachments() {
		return this.attachments;
	}
	
	public final void addAttachment(Attachment attachment) {
		this.attachments.add(attachment);
	}
	
}
