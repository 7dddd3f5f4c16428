/*
 * Runs the first-time setup wizard as a ViewPager of six onboarding pages with a circle indicator,
 * and the adapter returns each page's shared instance. The current page index is saved and
 * restored when the activity is recreated. Each time a new page is selected, the page being left
 * gets onNext before the new one is tracked, so a page can flush input it has not yet sent. Pages
 * move the wizard forward by calling nextPage.
 */
package com.ixraria.shapelink.ui.settings.onboarding;

import android.os.Bundle;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixraria.shapelink.ui.shared.ShapeLinkActivity;
import com.viewpagerindicator.CirclePageIndicator;

import me.twiik.twiikapp.R;

public class FirstSetupActivity extends ShapeLinkActivity {
    private static final String SAVED_CURRENT_PAGE = "current_page";

    /**
     * Page that was selected most recently. It stays null until onPageSelected first fires.
     */
    private OnboardingCardView mCurrentPage;
    private SetupPagesAdapter mAdapter;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at page 0 on a fresh launch or when the saved key is absent.
        int startPage = savedInstanceState != null ? savedInstanceState.getInt(SAVED_CURRENT_PAGE, 0) : 0;
        setContentView(R.layout.first_setup_activity);
        mViewPager = (ViewPager)findViewById(R.id.first_setup_activity_viewpager);
        mViewPager.setAdapter(mAdapter = new SetupPagesAdapter());

        CirclePageIndicator pageIndicator = (CirclePageIndicator)findViewById(R.id.first_setup_activity_page_indicator);
        pageIndicator.setViewPager(mViewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping from page 2 to page 3, for example, calls onNext on the details page,
                // which then sends a typed length that was not yet saved.
                if (mCurrentPage != null)
                    mCurrentPage.onNext();
                mCurrentPage = mAdapter.getItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }});

        // Runs after the listener is registered, so the move to a restored page reaches it.
        mViewPager.setCurrentItem(startPage);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(SAVED_CURRENT_PAGE, mViewPager.getCurrentItem());
    }

    protected void nextPage() {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
    }

    private class SetupPagesAdapter extends FragmentPagerAdapter {
        public SetupPagesAdapter() {
            super(FirstSetupActivity.this.getSupportFragmentManager());
        }

        @Override
        public OnboardingCardView getItem(int i) {
            switch (i) {
                case 0:
                    return OnboardingGreeting.getInstance();
                case 1:
                    return OnboardingCode.getInstance();
                case 2:
                    return OnboardingDetails.getInstance();
                case 3:
                    return OnboardingProfilePicture.getInstance();
                case 4:
                    return OnboardingConnections.getInstance();
                case 5:
                    return OnboardingDone.getInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 6;
        }
    }
}
