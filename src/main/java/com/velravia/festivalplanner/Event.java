/*
 * Holds an event's name, country, start and end dates, location type and genre list.
 */
package com.velravia.festivalplanner;

import java.sql.Date;
import java.util.ArrayList;

public class Event {
	private String name;
	private String country;
	private Date startDate;
	private Date endDate;

	private LocationType locationType;
	private ArrayList<Genre> genreList;
	
	/**
	 * Always returns a new, empty list.
	 */
	public ArrayList<Integer> getEventDuration(){
		ArrayList<Integer> event = new ArrayList<Integer>(); 
		return event;
	}
	
}
