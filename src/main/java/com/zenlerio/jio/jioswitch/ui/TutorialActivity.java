/*
 * Runs a four-page swipeable tutorial and, on the last page, a looping carousel of customer
 * reviews whose text comes from remote config. onCreate wires the pager so that scrolling moves
 * the page indicator and blends the background colour between pages. Selecting a page switches
 * between the bottom note and the start button, and plays a one-time entrance animation on the
 * last page. Tapping either the note or the button calls completeTutorial, which stores a seen
 * flag and moves on to StartActivity. The tutorial pages come from TutorialPagerAdapter; the
 * reviews come from CommentsPagerAdapter inside the last page.
 */
package com.zenlerio.jio.jioswitch.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenlerio.jio.jioswitch.JioSwitchApplication;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.config.RemoteConfigManager;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;
import com.zenlerio.jio.jioswitch.ui.elements.CommentsPager;
import com.zenlerio.jio.jioswitch.ui.elements.PageIndicator;
import com.zenlerio.jio.jioswitch.utils.TextFormatter;

public class TutorialActivity extends JioBaseActivity {

    /**
     * Adapter for the customer reviews. getCount() reports Integer.MAX_VALUE pages, so the pager can
     * be scrolled almost without end, while getItem() cycles through only three reviews.
     */
    public static class CommentsPagerAdapter extends androidx.legacy.app.FragmentPagerAdapter {

        /**
         * Number of distinct reviews; getItem maps every pager position onto 1..cycleSize.
         */
        int cycleSize = 3;
        public CommentsPagerAdapter(FragmentManager p_oFragmentManager) {
            super (p_oFragmentManager);
        }

        @Override
        public android.app.Fragment getItem(int position) {
            // Gives a 1-based review number, e.g. position 3000 gives 3000 % 3 + 1 = 1 and 3001
            // gives 2, matching the snw_customer_* keys read by CommentFragment.
            return CommentFragment.newInstance(position % cycleSize + 1);
        }

        @Override
        public int getCount() {

            return Integer.MAX_VALUE;
        }

    }

    private TutorialPagerAdapter tutorialAdapter;
    private ViewPager viewPager;
    private boolean animationPlayed = false;

    /**
     * No menu items are inflated here; returning true still lets the options menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The OTG action is consumed without doing anything; all other items fall through to the
        // base class.
        if (item.getItemId() == R.id.action_otg) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jio_switch_tutorial);

        // Called only for its side effect; the returned instance is discarded.
        TextFormatter.getInstance(this);

        tutorialAdapter = new TutorialPagerAdapter(getFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.tutorial_container);
        // With four pages, a limit of 4 keeps every tutorial page created, so views on the last
        // page stay reachable through findViewById.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(tutorialAdapter);
        final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.tutorial_screen);
        final PageIndicator pageIndicator = (PageIndicator)findViewById(R.id.page_indicator);
        pageIndicator.setCurrentIndicator(0);
        // Indexed by pager position, one entry per tutorial page; the length must stay equal to
        // TutorialPagerAdapter.getCount() for the blending in onPageScrolled to reach the last
        // page.
        pageColors = new Integer[] {androidx.core.content.ContextCompat.getColor(this, R.color.tutorial_page1_color),
                androidx.core.content.ContextCompat.getColor(this, R.color.tutorial_page3_color),
                androidx.core.content.ContextCompat.getColor(this, R.color.tutorial_page2_color),
                androidx.core.content.ContextCompat.getColor(this, R.color.white),
                };

        TextView bottomNote = (TextView) findViewById(R.id.bottom_note);

        bottomNote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                completeTutorial();
            }
        });

        // onPageScrolled moves the indicator and recolours the background. onPageSelected swaps
        // between the bottom note and the start button.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a swipe, position is the left-hand page, so the indicator switches only
                // once the next page becomes the left one.
                pageIndicator.setCurrentIndicator(position);
                // Blends the colour of this page with the next one by the swipe offset, e.g.
                // position 1 at offset 0.5 gives the colour halfway between pageColors[1] and
                // pageColors[2].
                if(position< tutorialAdapter.getCount()-1 && position< pageColors.length-1 ) {
                    rootLayout.setBackgroundColor((Integer) colorEvaluator.evaluate(positionOffset, pageColors[position], pageColors[position + 1]));
                } else {
                    // On the last page there is no next colour, so the final entry (white) is used
                    // as is.
                    rootLayout.setBackgroundColor(pageColors[pageColors.length - 1]);
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                //If you are in last position show the start now button instead of bottom note
                TextView bottomNote = (TextView) findViewById(R.id.bottom_note);
                Button startNowButton = (Button) findViewById(R.id.get_started);
                startNowButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        completeTutorial();
                    }
                });
                // Position 3 is the fourth and last page, the one built from section 4 with the
                // reviews and the make_in_india image.
                if(position == 3){
                    // animationPlayed makes the entrance run only on the first visit to the last
                    // page; later visits just swap the buttons.
                    if(!animationPlayed){
                        ImageView makeInIndiaImage = (ImageView)findViewById(R.id.make_in_india);
                        makeInIndiaImage.setVisibility(View.VISIBLE);
                        // getRight() and getBottom() are the image's edges in its parent's
                        // coordinates, so the animation starts shifted right by 80% of that right
                        // edge and down by the bottom edge, then slides into place.
                        int width = makeInIndiaImage.getRight();
                        int height = makeInIndiaImage.getBottom(); 
                        animationPlayed = true;
                        // Fade-in lasts 1500 ms while translation and scale finish in 750 ms, so
                        // the image keeps fading in after it has landed.
                        ObjectAnimator.ofFloat(makeInIndiaImage, View.ALPHA, 0.0f, 1.0f).setDuration(1500).start();
                        ObjectAnimator.ofFloat(makeInIndiaImage, "translationX", 0.8f * width, 0.0f).setDuration(750).start();
                        ObjectAnimator.ofFloat(makeInIndiaImage, "translationY", height, 0.0f).setDuration(750).start();
                        ObjectAnimator.ofFloat(makeInIndiaImage, "scaleX", 2.5f, 0.75f).setDuration(750).start();
                        ObjectAnimator.ofFloat(makeInIndiaImage, "scaleY", 2.5f, 0.75f).setDuration(750).start();                       
                    }
                    bottomNote.setVisibility(View.GONE);
                    startNowButton.setVisibility(View.VISIBLE);
                } else {
                    bottomNote.setVisibility(View.VISIBLE);
                    startNowButton.setVisibility(View.GONE);
                    bottomNote.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            completeTutorial();
                        }
                    });
                }
            }
        });

    }

    /**
     * Returns no content fragment; the screen's content comes from setContentView in onCreate.
     */
    @Override
    protected Fragment createContentFragment() {
        return null;
    }

    @Override
    protected void clearListeners() {

    }

    /**
     * Filled in onCreate before the page listener can fire; read by onPageScrolled.
     */
    Integer[] pageColors;
    /**
     * Interpolates between two ARGB colours using the swipe offset (0 to 1) as the fraction.
     */
    ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    /**
     * Fixed four-page adapter. getItem() passes a 1-based section number, so position 0 becomes section
     * 1.
     */
    public class TutorialPagerAdapter extends androidx.legacy.app.FragmentPagerAdapter {


        public TutorialPagerAdapter(FragmentManager p_oFragmentManager) {
            super (p_oFragmentManager);
        }

        @Override
        public android.app.Fragment getItem(int position) {

            return TutorialPageFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Must match pageColors.length and the last-page check position == 3 in
            // onPageSelected.
            return 4;
        }

    }

    /**
     * Shows one customer review; the section_number argument (1 to 3) picks which remote config
     * keys are read.
     */
    public static class CommentFragment extends android.app.Fragment {
        private static CommentFragment newInstance(int index) {
            CommentFragment fragment = new CommentFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", index);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Set by newInstance; onCreateView expects the arguments bundle to be present.
            int index = getArguments().getInt("section_number");
            View rootView = inflater.inflate(R.layout.fragment_jioswitch_comments, container, false);
            TextView userName = (TextView) rootView.findViewById(R.id.user_name);
            TextView comments = (TextView) rootView.findViewById(R.id.comments);

            RemoteConfigManager instance = RemoteConfigManager.getInstance();
            // Key built from the index, e.g. index 2 reads snw_customer_review2 and
            // snw_customer_name2.
            comments.setText(instance.getString("snw_customer_review"+index));
            userName.setText(instance.getString("snw_customer_name"+index));
            return rootView;
        }
    }

    /**
     * Builds one tutorial page from its 1-based section_number; section 4 also holds the review
     * carousel with arrow buttons and stars.
     */
    public static class TutorialPageFragment extends android.app.Fragment {

        private CommentsPagerAdapter commentsAdapter;
        private CommentsPager commentsPager;
        /**
         * Start position deep inside the near-endless review pager so the left arrow has pages to
         * go back to; 3000 % 3 is 0, so review 1 shows first.
         */
        private int currentCommentPage = 3000;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            int index = getArguments().getInt("section_number");
            // Used as is only when section_number is not 1 to 4 (the empty default case).
            View rootView = inflater.inflate(R.layout.fragment_jio_switch_tutorial_2, container, false);
            switch(index) {
                case 1:
                    rootView = inflater.inflate(R.layout.fragment_jio_switch_tutorial_1, container, false);
                    loadImageInto(rootView, R.drawable.tutorial_share1,R.id.tutorial1_image1);
                    break;
                case 2:
                    // Section 2 uses layout tutorial_3 and section 3 uses tutorial_2.
                    rootView = inflater.inflate(R.layout.fragment_jio_switch_tutorial_3, container, false);
                    loadImageInto(rootView,R.drawable.tutorial_send,R.id.tutorial3_image);
                    break;
                case 3:
                    rootView = inflater.inflate(R.layout.fragment_jio_switch_tutorial_2, container, false);
                    loadImageInto(rootView,R.drawable.tutorial_select,R.id.tutorial2_image1);
                    break;

                case 4:
                    rootView = inflater.inflate(R.layout.fragment_jio_switch_intro, container, false);

                    commentsAdapter = new CommentsPagerAdapter(getChildFragmentManager());
                    commentsPager = (CommentsPager) rootView.findViewById(R.id.comments_section);
                    commentsPager.setAdapter(commentsAdapter);
                    // Opens the carousel at the stored position rather than at 0.
                    commentsPager.setCurrentItem(currentCommentPage);
                    loadImageInto(rootView, R.drawable.make_in_india, R.id.make_in_india);

                    RelativeLayout leftArrowLayout = (RelativeLayout)rootView.findViewById(R.id.left_arrow_imgbtn);
                    leftArrowLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // At page 1 the left arrow would go to page 0; it jumps to 3000
                            // instead, which shows the same review (3000 % 3 == 0 % 3), keeping
                            // room to scroll left.
                            if(currentCommentPage == 1){
                                currentCommentPage = 3001;
                            }
                            // currentCommentPage itself is not changed here; the onPageSelected
                            // listener below updates it once the pager moves.
                            commentsPager.setCurrentItem(currentCommentPage-1);
                        }
                    });

                    /*Load Vector drawable into Image View*/
                    DrawableLoader drawableLoader = DrawableLoader.load(getActivity(), R.xml.ic_back);
                    drawableLoader.setSize(96.0F);
                    ImageView leftArrow = (ImageView) leftArrowLayout.getChildAt(0);
                    leftArrow.setImageDrawable(drawableLoader);

                    
                    RelativeLayout rightArrowLayout = (RelativeLayout)rootView.findViewById(R.id.right_arrow_imgbtn);
                    rightArrowLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Relies on currentCommentPage tracking the pager through
                            // onPageSelected; otherwise repeated taps would target the same page.
                            commentsPager.setCurrentItem(currentCommentPage+1);
                        }
                    });

                    /*Load Vector drawable into Image View*/
                    ImageView rightArrow = (ImageView) rightArrowLayout.getChildAt(0);
                    // Same loader instance as the left arrow, so both arrows share one drawable.
                    rightArrow.setImageDrawable(drawableLoader);

                    commentsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {

                        }

                        @Override
                        public void onPageSelected(int i) {
                            // Keeps the arrow handlers in step with swipes as well as taps.
                            currentCommentPage = i;
                        }
                    });

                    /*Load Vector drawables into ImagViews under star_container*/
                    LinearLayout starContainer = (LinearLayout)rootView.findViewById(R.id.star_container);
                    int childCount = starContainer.getChildCount();
                    // Each star ImageView gets its own loader at 18 size; the number of stars is
                    // whatever the layout holds.
                    for (int i = 0; i < childCount; i++){
                        DrawableLoader starDrawableLoader = DrawableLoader.load(getActivity(), R.xml.ic_user_stars);
                        starDrawableLoader.setSize(18.0F);
                        ImageView starImageView = (ImageView) starContainer.getChildAt(i);
                        starImageView.setImageDrawable(starDrawableLoader);
                    }

                    loadImageInto(rootView,R.drawable.ic_js_intro_04,R.id.comments_quotes_stars);
                    break;
                default:
            }

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

        }

        /**
         * Stores the 1-based section number that onCreateView switches on.
         */
        public static  TutorialPageFragment newInstance(int p_sectionNumber) {
            TutorialPageFragment fragment = new TutorialPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", p_sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        void loadImageInto(View rootView, int drawableID, int elementID){
            // AppCompatResources also resolves vector drawables on older platform versions.
            Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(getActivity(), drawableID);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //Before Lollipop, use a mutated copy of the drawable
                drawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable).mutate();
            }
            ImageView image =(ImageView)rootView.findViewById(elementID);
            image.setImageDrawable(drawable);

        }



    }
    /**
     * commit() writes synchronously, so the seen flag is stored before StartActivity starts;
     * finish() then removes the tutorial from the back stack.
     */
    public void completeTutorial(){
        SharedPreferences.Editor sEditor = JioSwitchApplication.getPreferences().edit();
        sEditor.putBoolean("tutorial_activity_seen", true);
        sEditor.commit();
        Intent myIntent = new Intent(TutorialActivity.this, StartActivity.class);
        TutorialActivity.this.startActivity(myIntent);
        TutorialActivity.this.finish();
    }
}
