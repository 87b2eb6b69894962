package calmevio;

public final class Contact {
	
	private String firstName="";
	private String lastName="";
	private String address="";
	
	/**
	 * The address is a normalized phone number or an email address, as the address book and the
	 * sms database give it.
	 */
	public Contact(String firstName, String lastName, String address) {
		this.firstName=firstName;
		this.lastName=lastName;
		this.address=address;
	}
	
	public final String getFirstName() {
		return firstName;
	}
	
	public final String getLastName() {
		return lastName;
	}
	
	public final String getAddress() {
		return address;
	}
	
}
