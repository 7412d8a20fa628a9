/*
 * Horizontally scrolling row of team buttons, each a circular logo with a corner sport badge and
 * an optional name label. init builds a horizontally centered HorizontalScrollView holding a
 * horizontal LinearLayout, and the size setters convert dp to pixels and recompute the height.
 * setTeams rebuilds the row, giving each non-null team a view id equal to its position among the
 * non-null entries, and onClick maps that id back to a team for the OnTeamClickListener. Sizing
 * setters must run before setTeams, because each button reads logoSize, labelHeight and spacing
 * when it is created.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.webservice.teams.Team;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.List;

public class TeamScrollView extends RelativeLayout implements View.OnClickListener {

  private HorizontalScrollView scrollView;
  private LinearLayout containerView;
  /**
   * Logo side in pixels; 0 until setLogoSize is called.
   */
  private int logoSize;
  /**
   * Extra height for the name label in pixels: 30 dp when names are shown, otherwise 0.
   */
  private int labelHeight;
  private boolean showNames;
  private int spacing;
  private OnTeamClickListener listener;
  /**
   * The list as given, nulls included, so onClick must skip nulls when counting.
   */
  private List<Team> teams;

  public TeamScrollView() {

    // A code-created instance uses the MainActivity instance as context and is full width and 110
    // dp high, with a fully transparent background.
    super(MainActivity.getInstance());
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dotsToPixels(110)));
    setBackgroundColor(Color.argb(0, 0, 0, 255));
    invalidate();
    init();
  }

  public TeamScrollView(Context context, AttributeSet attrs) {

    super(context, attrs);
    init();
  }

  public void setLogoSize(int logoSize) {

    this.logoSize = ScreenUtil.dotsToPixels(logoSize);
    updateHeight();
  }

  public void setSpacing(int spacing) {

    this.spacing = ScreenUtil.dotsToPixels(spacing);
    updateHeight();
  }

  private void init() {

    // Default spacing is 10 dp. The container padding below uses this value; a later setSpacing
    // changes only the height and the margins of buttons added afterwards.
    spacing = ScreenUtil.dotsToPixels(10);
    scrollView = new HorizontalScrollView(getContext());
    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, TRUE);
    scrollView.setHorizontalScrollBarEnabled(false);
    scrollView.setLayoutParams(layoutParams);
    containerView = new LinearLayout(getContext());
    containerView.setOrientation(LinearLayout.HORIZONTAL);
    FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    // Horizontal padding gives the edge gap before the first and after the last button, which is
    // why the first button gets no left margin.
    containerView.setPadding(spacing, 0, spacing, 0);
    containerView.setLayoutParams(containerParams);
    scrollView.addView(containerView);
    addView(scrollView);
  }

  public void setShowNames(boolean showNames) {

    this.showNames = showNames;
    if (this.showNames) {
      labelHeight = ScreenUtil.dotsToPixels(30);
    } else {
      labelHeight = 0;
    }
    updateHeight();
  }

  private void updateHeight() {

    int logoWidth = logoSize;
    // Height fits one logo, spacing above and below, and the label, e.g. logo 60, spacing 20 and
    // label 60 pixels give 160.
    int height = logoWidth + (spacing * 2) + labelHeight;
    setMinimumHeight(height);
    // Requires non-null layout params, so call only once they are set.
    getLayoutParams().height = height;
  }

  public void setTeams(List<Team> teams) {

    // Old buttons are removed, so each call replaces the whole row.
    containerView.removeAllViews();
    this.teams = teams;
    int tempId = 0;
    // Null teams get no button and do not advance tempId, e.g. [A, null, B] gives A id 0 and B id
    // 1.
    for (int i = 0; i < this.teams.size(); i += 1) {
      Team team = this.teams.get(i);
      if (team != null) {
        addTeam(tempId, team);
        tempId += 1;
      }
    }
  }

  public void setOnTeamClickListener(OnTeamClickListener listener) {

    this.listener = listener;
  }

  private void addTeam(int id, Team team) {

    // The button uses the current logoSize and labelHeight; changing them later does not resize
    // existing buttons.
    TeamButton teamView = new TeamButton(this.getContext(), logoSize, labelHeight);
    teamView.setId(id);
    if (showNames) {
      teamView.name.setText(team.name);
    }
    teamView.setOnClickListener(this);
    int logoWidth = logoSize;
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(logoWidth, logoWidth + labelHeight);
    // Every button gets spacing as its top margin; every button except the first also gets it as a
    // left margin, to separate it from the one before.
    layoutParams.setMargins(id == 0 ? 0 : spacing, spacing, 0, 0);
    containerView.addView(teamView, layoutParams);
    if (team.imageUrl != null) {
      teamView.logo.setImageURI(Uri.parse(team.imageUrl));
    }
    // getSportIconId returns 0 when no badge icon applies.
    teamView.sportIcon.setImageResource(getSportIconId(team));
  }

  @Override
  public void onClick(View view) {

    if (listener != null) {
      int id = view.getId();
      // The guard uses the full list size including nulls, which is never smaller than the count
      // of non-null teams.
      if (teams != null && teams.size() > id) {
        int count = 0;
        for (Team team : teams) {
          // Because && short-circuits, count advances only for non-null teams, matching tempId in
          // setTeams; with [A, null, B], id 1 reaches B on the third entry.
          if (team != null && count++ == id) {
            listener.onTeamClick(team);
            break;
          }
        }
      }
    }
  }

  /**
   * One team cell: logo, sport badge and name, laid out in a RelativeLayout; the outer class
   * reaches the children through their private fields.
   */
  private static class TeamButton extends RelativeLayout {

    private SimpleDraweeView logo;
    private ImageView sportIcon;
    private TextView name;

    public TeamButton(Context context, int logoSize, int labelHeight) {

      super(context);
      setBackgroundColor(Color.argb(0, 255, 255, 255));

      logo = new SimpleDraweeView(MainActivity.getContext());
      logo.setId(R.id.logo);
      GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(this.getResources()).setRoundingParams(RoundingParams.asCircle()).build();
      logo.setHierarchy(hierarchy);
      LayoutParams layoutParams = new LayoutParams(logoSize, logoSize);
      // -1 is RelativeLayout's TRUE, so the logo is centered horizontally in the button.
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
      layoutParams.leftMargin = ScreenUtil.dotsToPixels(10);
      addView(logo, layoutParams);

      sportIcon = new ImageView(MainActivity.getContext());
      LayoutParams sportIconParams = new LayoutParams(ScreenUtil.dotsToPixels(15), ScreenUtil.dotsToPixels(15));
      sportIconParams.rightMargin = ScreenUtil.dotsToPixels(3);
      sportIconParams.bottomMargin = ScreenUtil.dotsToPixels(3);
      // The badge aligns to the logo's bottom and right edges through R.id.logo, inset 3 dp, so it
      // sits over the logo's lower right corner.
      sportIconParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.logo);
      sportIconParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.logo);
      addView(sportIcon, sportIconParams);

      name = new TextView(MainActivity.getContext());
      name.setMaxLines(2);
      name.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
      LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, labelHeight);
      // The label starts 4 dp below the logo, is labelHeight tall and holds at most two lines;
      // with labelHeight 0 it takes no space.
      nameParams.topMargin = logoSize + ScreenUtil.dotsToPixels(4);
      name.setTextAppearance(MainActivity.getInstance(), R.style.TeamScrollViewText);
      CalligraphyUtils.applyFontToTextView(MainActivity.getContext(), name, "fonts/Forza-Book.otf");
      addView(name, nameParams);

    }
  }

  private static int getSportIconId(Team team) {

    // Only college teams with a non-null sport can get an icon; the match ignores case, and any
    // other sport returns 0.
    if (team.isCollegeTeam() && team.sport != null) {
      String sportLc = team.sport.toLowerCase();
      if (sportLc.equals("baseball")) {
        return R.drawable.college_team_sport_icon_baseball;
      } else if (sportLc.equals("basketball")) {
        return R.drawable.college_team_sport_icon_basketball;
      } else if (sportLc.equals("football")) {
        return R.drawable.college_team_sport_icon_football;
      } else if (sportLc.equals("hockey")) {
        return R.drawable.college_team_sport_icon_hockey;
      }
    }

    return 0;
  }

  public interface OnTeamClickListener {
    void onTeamClick(Team team);
  }
}
