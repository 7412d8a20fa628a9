/*
 * A base navigation bar description whose defaults show the bar with no images (0), no button
 * texts, no title or search, a non-transparent background and no coachmark. Every click handler
 * returns false. Provider lets a screen hand out its own instance, and subclasses override only
 * what they change.
 */
package com.pellevik.android.main;

public class NavigationBarInfo {

    public interface Provider{
        NavigationBarInfo getNavigationBarInfo();
    }

    public enum CoachmarkType {
        NONE, PROFILE
    }

    public NavigationBarInfo() {}

    public boolean showNavigationBar() {
        return true;
    }

    public int getLeftButtonImage(){
        return 0;
    }

    public String getLeftButtonText(){
        return null;
    }

    public int getMidLeftButtonImage(){
        return 0;
    }

    public int getRightButtonImage(){
        return 0;
    }

    public String getRightButtonText(){
        return null;
    }

    public int getMidRightButtonImage(){
        return 0;
    }

    public String getSearch(){ return null; }

    public String getTitle(){ return null; }

    public boolean showTransparentBackground() {
        return false;
    }

    public boolean handleLeftClick(){
        return false;
    }

    public boolean handleMidLeftClick(){
        return false;
    }

    public boolean handleRightClick(){
        return false;
    }

    public boolean handleMidRightClick(){
        return false;
    }

    public CoachmarkType showCoachmarks() {
        return CoachmarkType.NONE;
    }

    /**
     * Lists only the title, the search text and the left and right buttons, leaving out the mid
     * buttons and flags; null values print as "null".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("title: ");
        builder.append(getTitle());
        builder.append("\n");

        builder.append("search: ");
        builder.append(getSearch());
        builder.append("\n");

        builder.append("left: ");
        builder.append(getLeftButtonImage());
        builder.append(" - ");
        builder.append(getLeftButtonText());
        builder.append("\n");

        builder.append("right: ");
        builder.append(getRightButtonImage());
        builder.append(" - ");
        builder.append(getRightButtonText());

        return builder.toString();
    }
}
