package it.braleren.glucowave;

import java.util.Calendar;

/**
 * A doctor visit: state (0 to call, 1 reserved, 2 done), type (index into R.array.visit_type),
 * date and time, notes and the place.
 */
public class VisitDAO {
	private int id;
	private int state;
	private int type;
	private Calendar datetime;
	private String notes;
	private PlaceDAO place;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Calendar getDatetime() {
		return datetime;
	}

	public void setDatetime(Calendar datetime) {
		this.datetime = datetime;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public PlaceDAO getPlace() {
		return place;
	}

	public void setPlace(PlaceDAO place) {
		this.place = place;
	}

	/** The id of the visit's place, -1 while no place is chosen. */
	public int getPlaceId() {
		return place == null ? -1 : place.getId();
	}
}
