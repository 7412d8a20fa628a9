/*
 * Tutorial page fragment that shows a background image and a dot indicator for one position.
 * newInstance packs the position, total and background resource into arguments, onCreate reads
 * them back into fields, and onViewCreated applies them to the inflated image and indicator.
 * Keeping the values in arguments lets them survive when the system recreates the fragment.
 */
package com.pellevik.android.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellevik.android.R;

public class TutorialIndicatorsFragment extends Fragment {
    private static final String ARG_POSITION = "position";
    private static final String ARG_TOTAL_ITEMS_COUNT = "total";
    private static final String ARG_BACKGROUND = "background";

    /**
     * Defaults used when no arguments were set; a currentItem of -1 makes the indicator draw
     * nothing.
     */
    private int currentItem = -1;
    private int totaItemsCount = 0;
    private int backgroundRes = 0;
    private TutorialIndicator tutorialIndicator;
    private ImageView backgroundImage;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; values are
     * passed through newInstance.
     */
    public TutorialIndicatorsFragment() {

    }

    public static TutorialIndicatorsFragment newInstance(int currentItem, int totalItemsCount, int backgroundRes) {
        TutorialIndicatorsFragment fragment = new TutorialIndicatorsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, currentItem);
        args.putInt(ARG_TOTAL_ITEMS_COUNT, totalItemsCount);
        args.putInt(ARG_BACKGROUND, backgroundRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            currentItem = bundle.getInt(ARG_POSITION);
            totaItemsCount = bundle.getInt(ARG_TOTAL_ITEMS_COUNT);
            backgroundRes = bundle.getInt(ARG_BACKGROUND);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_indicators, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        backgroundImage = (ImageView) view.findViewById(R.id.tutorial_background);
        backgroundImage.setImageResource(backgroundRes);
        tutorialIndicator = (TutorialIndicator) view.findViewById(R.id.tutorial_indicator);
        // setup redraws only if the position or count differs from what the indicator already
        // holds.
        tutorialIndicator.setup(currentItem, totaItemsCount);
    }
}
