/*
 * Holds a location type name in a private field.
 */
package com.velravia.festivalplanner;

public class LocationType {

 private String name;
}
