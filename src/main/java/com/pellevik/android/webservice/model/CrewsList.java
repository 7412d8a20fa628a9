/*
 * Mutable holder for crews, added in place to a list that starts empty and is never reassigned,
 * plus a next-page string that stays null until set.
 */
package com.pellevik.android.webservice.model;

import com.pellevik.android.live.Crew;

import java.util.ArrayList;
import java.util.List;

public class CrewsList {
  public final List<Crew> crews = new ArrayList<>();
  public String nextPage;
}
