/*
 * Plain holder of a place's id, name, street, city, phone, fax and email, filled field by field
 * with no checks on the values.
 */
package it.braleren.glucowave;

/**
 * A place where visits happen, stored in the place table of VisitDB.
 */
public class PlaceDAO {
	/**
	 * Row id of the place; VisitDAO.getPlaceId returns it, or -1 when a visit has no place.
	 */
	private int id;
	/**
	 * Each text field stays null until its setter is called.
	 */
	private String name;
	private String street;
	private String city;
	private String phone;
	private String fax;
	private String email;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
