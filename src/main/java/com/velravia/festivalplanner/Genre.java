/*
 * Holds a single genre name in a package-visible field.
 */
package com.velravia.festivalplanner;

public class Genre {

	String name;
}
