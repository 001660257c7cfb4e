/*
 * The classification names that geography rows carry; toString() is the stored name.
 */
package com.dradetor.activitymaster.geography.services.enumerations;

public enum GeographyClassifications
{
    Country,
    Town
}
