/*
 * Hosts four bottom-bar tabs in a ViewPager fed by TabsPagerAdapter and keeps each tab's icon and
 * label highlight in step with the shown page. Pages can open another page (openPage) or go back
 * (goBackOneLevel, resetToRoot). onCreate fills the static fragmentClasses before building the
 * adapter, putting a merchant payment page on tab 1 for a notification launch, and ends the
 * process when no PIN is held. An idle timer is armed on resume and on each user interaction and
 * cleared on pause; when it fires, MainActivity starts and the session ends.
 */
package com.bralevel.mpay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavex.AppSession;
import com.brasavex.AppUtils;
import com.brasavex.CachedValue;
import com.brasavex.LockableFragmentActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class tabActivity extends LockableFragmentActivity implements KeyboardVisibilityListener.KeyboardListener {

    /**
     * Static, so pages can read the merchant extras without a reference to this activity; it is
     * null unless the activity was started from a notification.
     */
    public static Bundle merchantBundle;
    protected KeyboardVisibilityListener decorViewHelper;
    private ViewPager viewPager;
    private android.support.v4.app.FragmentPagerAdapter pagerAdapter;
    private LinearLayout bottomBar;
    private ImageView walletIcon;
    private TextView walletLabel;
    private TextView servicesLabel;
    private TextView accountsLabel;
    private TextView securityLabel;
    private ImageView servicesIcon;
    private ImageView accountsIcon;
    private ImageView securityIcon;
    private LinearLayout walletTab;
    private LinearLayout servicesTab;
    private LinearLayout accountsTab;
    private LinearLayout securityTab;
    private boolean fromNotification;
    private boolean initialized;

    /**
     * Only read or written inside the two synchronized methods, because both the UI thread and the
     * timer's own thread touch it.
     */
    private Timer timer;

    private void buildMerchantExtras() {
        // Unchecked cast: the extra must be an ArrayList of CachedValue or absent, otherwise a
        // ClassCastException follows; absent extras are stored as null.
        ArrayList<CachedValue> amounts = (ArrayList<CachedValue>) getIntent().getSerializableExtra("amounts");
        merchantBundle = new Bundle();
        merchantBundle.putString("merchant_name", getIntent().getStringExtra("merchant_name"));
        merchantBundle.putString("merchant_number", getIntent().getStringExtra("merchant_number"));
        merchantBundle.putSerializable("amounts", amounts);
    }

    @Override
    public void onKeyboardHidden() {
        showBottomBar();
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        hideBottomBar();
    }

    public void openPage(int position, String className, Bundle fragmentBundle) {
        // Closes the keyboard so it does not stay over the newly opened page.
        hideKeyboard();
        ((TabsPagerAdapter) pagerAdapter).addFragment(position, className, fragmentBundle);
    }

    /**
     * Each call cancels any armed timer and starts a fresh one, so the countdown restarts from the
     * latest call. Example: with a timeout of 300000 ms, a tap at 0 s sets logout for 300 s, and a
     * tap at 240 s moves it to 540 s.
     */
    synchronized void scheduleIdleLogout(final long timeout) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timer == null) {
            // A cancelled Timer cannot be scheduled again, so a new one is made each time; the
            // delay is in milliseconds.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's own thread, not the UI thread; the timer is cleared here,
                    // under the same lock as the UI thread's calls, so a later cancel does not act
                    // on a finished timer.
                    cancelIdleLogout();

                    // MainActivity is started before exitApp clears the session and finishes this
                    // activity.
                    Intent i = new Intent(tabActivity.this, MainActivity.class);
                    startActivity(i);
                    exitApp();
                }
            }, timeout);
        }
    }

    /**
     * Pops the current tab's pages until popFragment returns false, then reattaches the adapter so
     * the pager rebuilds its pages. setAdapter puts the pager back on page 0, so the saved
     * position is restored afterwards: on tab 2, currentPosition 2 is saved and the pager returns
     * to 2 instead of staying on tab 0. Tab 0 is refreshed whichever tab was reset.
     */
    public void resetToRoot() {
        hideKeyboard();
        int currentPosition = viewPager.getCurrentItem();
        // popFragment does all the work; the loop has no body.
        while (((TabsPagerAdapter) pagerAdapter).popFragment(viewPager.getCurrentItem(), false))
            ;
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition, false);
        ((TabsPagerAdapter) pagerAdapter).refreshTab(0);
    }

    /**
     * Pops a single page with the true flag and rebuilds the pager only when something was popped.
     * The null checks let it be called before onCreate has built the pager.
     */
    public void goBackOneLevel() {
        hideKeyboard();
        if (viewPager != null && pagerAdapter != null) {
            int currentPosition = viewPager.getCurrentItem();
            if (((TabsPagerAdapter) pagerAdapter).popFragment(viewPager.getCurrentItem(), true)) {
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(currentPosition, false);
                Log.e("AWS", "MainActivity goBackOneLevel is called");
            }
        }
    }

    /**
     * Clears the session through AppUtils and finishes this activity; no other screen is started
     * here.
     */
    public void exitApp() {
        AppUtils.clearSession();

        finish();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window
        // token from it.
        View view = this.getCurrentFocus();
        // With no focused view, nothing is hidden.
        if (view != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Locked together with scheduleIdleLogout. It is called on pause and from the timer's own
     * task, and does nothing when no timer is armed.
     */
    synchronized void cancelIdleLogout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void hideBottomBar() {
        // GONE also releases the bar's space in the layout.
        bottomBar.setVisibility(View.GONE);
        Log.e("AWS", "NewThread hideBottomBar");
    }

    public void showBottomBar() {
        // The visibility change is posted to the UI thread through runOnUiThread from a
        // short-lived thread, so it runs after the work already queued there rather than inside
        // the keyboard callback.
        Thread t = new Thread() {
            public void run() {
                tabActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        bottomBar.setVisibility(View.VISIBLE);
                        Log.e("AWS", "NewThread has finished");
                    }
                });
            }
        };
        t.start();
        Log.e("AWS", "NewThread has begun");
    }

    @Override
    public void onBackPressed() {

        // Back first tries to pop one page of the current tab; the exit question appears only when
        // nothing was popped.
        int currentPosition = viewPager.getCurrentItem();
        if (!((TabsPagerAdapter) pagerAdapter).popFragment(viewPager.getCurrentItem(), false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so Back or an outside touch cannot close it; the user must choose
            // Yes or No.
            builder.setCancelable(false);
            builder.setMessage("Do you want to Exit?");

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    exitApp();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Same rebuild as resetToRoot: setAdapter returns to page 0, so the saved position is
            // restored, and tab 0 is refreshed.
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPosition, false);
            ((TabsPagerAdapter) pagerAdapter).refreshTab(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        initialized = false;
        // Registers this activity with KeyboardVisibilityListener's static addListener; onDestroy
        // removes it again.
        decorViewHelper = new KeyboardVisibilityListener(getWindow().getDecorView());
        KeyboardVisibilityListener.addListener(this);
        // The window resizes for the keyboard instead of panning.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        fromNotification = getIntent().getBooleanExtra("notification", false);

        AccountsFragment.refreshPending = true;

        // One fragment class name for each tab position 0 to 3, the positions the bottom-bar
        // handlers switch between. The array is filled before the adapter is constructed further
        // down, and because it is static, a later onCreate replaces it for every reader.
        TabsPagerAdapter.fragmentClasses = new String[4];
        TabsPagerAdapter.fragmentClasses[0] = AccountsFragment.class.getCanonicalName();
        // A notification launch puts the merchant payment page on tab 1 and fills merchantBundle;
        // any other launch sets merchantBundle to null, so merchant data from an earlier launch is
        // not kept.
        if (fromNotification) {
            buildMerchantExtras();
            TabsPagerAdapter.fragmentClasses[1] = MerchantPaymentAfterNotif.class.getCanonicalName();
        } else {
            merchantBundle = null;
            TabsPagerAdapter.fragmentClasses[1] = ServicesFragment.class.getCanonicalName();
        }
        TabsPagerAdapter.fragmentClasses[2] = ManageAccounts.class.getCanonicalName();
        TabsPagerAdapter.fragmentClasses[3] = SupportSecurity.class.getCanonicalName();


        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
        walletTab = (LinearLayout) findViewById(R.id.wallet);
        servicesTab = (LinearLayout) findViewById(R.id.services);
        accountsTab = (LinearLayout) findViewById(R.id.accounts);
        securityTab = (LinearLayout) findViewById(R.id.security);

        walletIcon = (ImageView) findViewById(R.id.ImageView1);
        servicesIcon = (ImageView) findViewById(R.id.ImageView2);
        accountsIcon = (ImageView) findViewById(R.id.ImageView3);
        securityIcon = (ImageView) findViewById(R.id.ImageView4);


        walletLabel = (TextView) findViewById(R.id.TextView1);
        servicesLabel = (TextView) findViewById(R.id.TextView2);
        accountsLabel = (TextView) findViewById(R.id.TextView3);
        securityLabel = (TextView) findViewById(R.id.TextView4);

        // With no PIN, or an empty one, System.exit ends the whole process at once and nothing
        // below runs.
        if (AppUtils.pin == null || AppUtils.pin.length() == 0) {
            System.exit(0);
        } else {
            AppSession.startPlayer();
        }

        // Starting highlight: tab 0 active with a red label, the others inactive with white
        // labels, matching the pager's first page.
        walletIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_wallet_icon_active1));
        servicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.services_icon1));
        accountsIcon.setImageDrawable(getResources().getDrawable(R.drawable.manage_accounts_icon1));
        securityIcon.setImageDrawable(getResources().getDrawable(R.drawable.support_icon1));


        walletLabel.setTextColor(Color.RED);


        servicesLabel.setTextColor(Color.WHITE);


        accountsLabel.setTextColor(Color.WHITE);

        securityLabel.setTextColor(Color.WHITE);

        pagerAdapter = new TabsPagerAdapter(this, getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every other page alive beside the shown one, so all
        // four pages stay created whichever tab is shown.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                hideKeyboard();
                switch (viewPager.getCurrentItem()) {
                    case 0:


                        walletIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_wallet_icon_active1));
                        servicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.services_icon1));
                        accountsIcon.setImageDrawable(getResources().getDrawable(R.drawable.manage_accounts_icon1));
                        securityIcon.setImageDrawable(getResources().getDrawable(R.drawable.support_icon1));


                        walletLabel.setTextColor(Color.RED);


                        servicesLabel.setTextColor(Color.WHITE);


                        accountsLabel.setTextColor(Color.WHITE);

                        securityLabel.setTextColor(Color.WHITE);
                        ((TabsPagerAdapter) pagerAdapter).refreshTab(0);
                        break;
                    case 1:


                        walletIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_wallet_icon_inactive1));
                        servicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.services_icon_active1));
                        accountsIcon.setImageDrawable(getResources().getDrawable(R.drawable.manage_accounts_icon1));
                        securityIcon.setImageDrawable(getResources().getDrawable(R.drawable.support_icon1));


                        walletLabel.setTextColor(Color.WHITE);


                        servicesLabel.setTextColor(Color.RED);


                        accountsLabel.setTextColor(Color.WHITE);

                        securityLabel.setTextColor(Color.WHITE);

                        break;
                    case 2:


                        walletIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_wallet_icon_inactive1));
                        servicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.services_icon1));
                        accountsIcon.setImageDrawable(getResources().getDrawable(R.drawable.manage_accounts_icon_active1));
                        securityIcon.setImageDrawable(getResources().getDrawable(R.drawable.support_icon1));

                        walletLabel.setTextColor(Color.WHITE);


                        servicesLabel.setTextColor(Color.WHITE);


                        accountsLabel.setTextColor(Color.RED);

                        securityLabel.setTextColor(Color.WHITE);

                        break;
                    case 3:


                        walletIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_wallet_icon_inactive1));
                        servicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.services_icon1));
                        accountsIcon.setImageDrawable(getResources().getDrawable(R.drawable.manage_accounts_icon1));
                        securityIcon.setImageDrawable(getResources().getDrawable(R.drawable.support_icon_active1));

                        walletLabel.setTextColor(Color.WHITE);


                        servicesLabel.setTextColor(Color.WHITE);


                        accountsLabel.setTextColor(Color.WHITE);

                        securityLabel.setTextColor(Color.RED);

                        break;

                }
            }
        });


        // Each tab button sets its own highlight directly. If its page is already showing, it pops
        // that page's stack back to the root; otherwise it switches pages, and the switch also
        // triggers onPageSelected, which repaints the same highlight.
        walletTab.setOnClickListener(new android.view.View.OnClickListener() {


            @Override
            public void onClick(View arg0) {

                walletIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_wallet_icon_active1));
                servicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.services_icon1));
                accountsIcon.setImageDrawable(getResources().getDrawable(R.drawable.manage_accounts_icon1));
                securityIcon.setImageDrawable(getResources().getDrawable(R.drawable.support_icon1));


                walletLabel.setTextColor(Color.RED);


                servicesLabel.setTextColor(Color.WHITE);


                accountsLabel.setTextColor(Color.WHITE);

                securityLabel.setTextColor(Color.WHITE);

                // Tapping the tab that is already shown resets it the way resetToRoot does, but
                // without hiding the keyboard.
                if (viewPager.getCurrentItem() == 0) {
                    int currentPosition = viewPager.getCurrentItem();

                    while (((TabsPagerAdapter) pagerAdapter).popFragment(viewPager.getCurrentItem(), false))
                        ;
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(currentPosition, false);
                    ((TabsPagerAdapter) pagerAdapter).refreshTab(0);

                } else {
                    viewPager.setCurrentItem(0, false);
                }
            }
        });


        servicesTab.setOnClickListener(new android.view.View.OnClickListener() {


            @Override
            public void onClick(View arg0) {

                walletIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_wallet_icon_inactive1));
                servicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.services_icon_active1));
                accountsIcon.setImageDrawable(getResources().getDrawable(R.drawable.manage_accounts_icon1));
                securityIcon.setImageDrawable(getResources().getDrawable(R.drawable.support_icon1));


                walletLabel.setTextColor(Color.WHITE);


                servicesLabel.setTextColor(Color.RED);


                accountsLabel.setTextColor(Color.WHITE);

                securityLabel.setTextColor(Color.WHITE);


                // Unlike the wallet tab, resetting this tab does not call refreshTab.
                if (viewPager.getCurrentItem() == 1) {
                    int currentPosition = viewPager.getCurrentItem();

                    while (((TabsPagerAdapter) pagerAdapter).popFragment(viewPager.getCurrentItem(), false))
                        ;
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(currentPosition, false);
                } else {
                    viewPager.setCurrentItem(1, false);
                }
            }
        });

        accountsTab.setOnClickListener(new android.view.View.OnClickListener() {


            @Override
            public void onClick(View arg0) {

                walletIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_wallet_icon_inactive1));
                servicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.services_icon1));
                accountsIcon.setImageDrawable(getResources().getDrawable(R.drawable.manage_accounts_icon_active1));
                securityIcon.setImageDrawable(getResources().getDrawable(R.drawable.support_icon1));

                walletLabel.setTextColor(Color.WHITE);


                servicesLabel.setTextColor(Color.WHITE);


                accountsLabel.setTextColor(Color.RED);

                securityLabel.setTextColor(Color.WHITE);


                // Same reset-or-switch rule as the other tabs, with no refreshTab call.
                if (viewPager.getCurrentItem() == 2) {
                    int currentPosition = viewPager.getCurrentItem();

                    while (((TabsPagerAdapter) pagerAdapter).popFragment(viewPager.getCurrentItem(), false))
                        ;
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(currentPosition, false);
                } else {
                    viewPager.setCurrentItem(2, false);
                }
            }
        });


        securityTab.setOnClickListener(new android.view.View.OnClickListener() {


            @Override
            public void onClick(View arg0) {

                walletIcon.setImageDrawable(getResources().getDrawable(R.drawable.my_wallet_icon_inactive1));
                servicesIcon.setImageDrawable(getResources().getDrawable(R.drawable.services_icon1));
                accountsIcon.setImageDrawable(getResources().getDrawable(R.drawable.manage_accounts_icon1));
                securityIcon.setImageDrawable(getResources().getDrawable(R.drawable.support_icon_active1));

                walletLabel.setTextColor(Color.WHITE);


                servicesLabel.setTextColor(Color.WHITE);


                accountsLabel.setTextColor(Color.WHITE);

                securityLabel.setTextColor(Color.RED);


                // Same reset-or-switch rule, with no refreshTab call.
                if (viewPager.getCurrentItem() == 3) {
                    int currentPosition = viewPager.getCurrentItem();

                    while (((TabsPagerAdapter) pagerAdapter).popFragment(viewPager.getCurrentItem(), false))
                        ;
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(currentPosition, false);

                } else {
                    viewPager.setCurrentItem(3, false);
                }
            }
        });
        // A notification launch opens on tab 1, where the merchant payment page was placed above;
        // onPageSelected repaints the highlight.
        if (fromNotification)
            viewPager.setCurrentItem(1, false);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in onCreate so keyboard events stop reaching this activity
        // once it is destroyed.
        KeyboardVisibilityListener.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No logout is pending while the activity is paused; onResume arms a full timeout again.
        cancelIdleLogout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The value goes to Timer.schedule, so it is taken in milliseconds.
        scheduleIdleLogout(AppUtils.sessionTimeout);
    }

    @Override
    public void onUserInteraction() {
    super.onUserInteraction();
        scheduleIdleLogout(AppUtils.sessionTimeout);
    }

}
