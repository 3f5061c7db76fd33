package be.pellatix.red.mobile.android.ipaper.exceptions;

import be.pellatix.red.mobile.android.ipaper.dto.Zone;

import java.util.ArrayList;

/**
 * Exception thrown when the zone was invalid, carrying the list of all zones
 * such that the user can subscribe to another zone
 *
 */
public class ZoneInvalidException extends Exception {

	private final ArrayList<Zone> zones;
	
	/**
	 * Constructor
	 * @param allZones all zones
	 */
	public ZoneInvalidException(ArrayList<Zone> allZones) {
		// The list is kept by reference, so later changes by the caller show through getZones. A
		// null list is stored as is.
		zones = allZones;
	}
	
	/**
	 * getter for the list of zones
	 * @return the list of zones
	 */
	public ArrayList<Zone> getZones() {
		return zones;
	}
}
