/*
 * Kinds of account a user can have. With no SerializedName, Gson matches the JSON string to these
 * constant names exactly.
 */
package com.pellevik.android.webservice.model;

public enum UserType {
    INDIVIDUAL,
    TEAM,
    SCHOOL,
    SCHOOL_TEAM,
    NEWS,
    BRAND;
}
