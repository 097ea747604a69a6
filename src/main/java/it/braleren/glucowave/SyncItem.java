/*
 * One record queued for synchronisation, pairing a local and a remote id with a kind code (glucose
 * log, visit or place) and an action code (add, update or delete). It also carries lists of
 * GlucoLog, VisitDAO and PlaceDAO objects, which start empty and can be replaced wholesale through
 * their setters.
 */
package it.braleren.glucowave;

import java.util.ArrayList;
import java.util.List;

public class SyncItem {
	public final static int TO_DELETE = 0;
	public final static int TO_SYNC = 0;
	public final static int SYNCHRONIZED = 1;
	/**
	 * Kind codes stored through setType.
	 */
	public final static int GLUCO_TYPE = 0;
	public final static int VISIT_TYPE = 1;
	public final static int PLACE_TYPE = 2;
	/**
	 * Action codes stored through setAction.
	 */
	public final static int UPDATE_ACTION=1;
	public final static int ADD_ACTION=0;
	public final static int DELETE_ACTION=2;
	protected long local_id;
	protected long remote_id;
	private int type;
	private int action;
	
	/**
	 * Each list starts empty; its setter swaps in the given reference, so passing null makes the
	 * matching getter return null.
	 */
	private List<GlucoLog> glucologs=new ArrayList<GlucoLog>();
	private List<VisitDAO> visits=new ArrayList<VisitDAO>();
	private List<PlaceDAO> places=new ArrayList<PlaceDAO>();
	
	
	public long getLocal_id() {
		return local_id;
	}
	public void setLocalId(long local_id) {
		this.local_id = local_id;
	}
	public long getRemoteId() {
		return remote_id;
	}
	public void setRemoteId(long remote_id) {
		this.remote_id = remote_id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public List<GlucoLog> getGlucologs() {
		return glucologs;
	}
	public void setGlucologs(List<GlucoLog> glucologs) {
		this.glucologs = glucologs;
	}
	public List<VisitDAO> getVisits() {
		return visits;
	}
	public void setVisits(List<VisitDAO> visits) {
		this.visits = visits;
	}
	public List<PlaceDAO> getPlaces() {
		return places;
	}
	public void setPlaces(List<PlaceDAO> places) {
		this.places = places;
	}
	
	
	
}
