/*
 * Backs a four-tab pager in which each tab keeps its own stack of fragments and shows only the top
 * one. getItem creates a tab's root fragment on first use from the static fragmentClasses array,
 * and afterwards returns the top of the stack. addFragment pushes a page and popFragment pops one
 * or resets the tab to its home fragment. A push or pop removes the outgoing fragment from the
 * FragmentManager, sets newFragmentPending and calls notifyDataSetChanged, so getItemPosition
 * answers POSITION_NONE and the pager asks getItem again. fragmentClasses must be filled before
 * the pager first asks for a page.
 */
package com.bralevel.mpay;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Root class name per tab, indexed 0 to 3. popFragment overwrites an entry with the tab's home
     * class when it resets that tab.
     */
    public static String[] fragmentClasses;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Set by each push or pop that changes a stack. While it is true, getItemPosition reports
     * pages as gone.
     */
    private boolean newFragmentPending = false;
    /**
     * Set by popFragment from its argument and read in getItem for tab 2. Nothing clears it here,
     * so it stays in effect until the next pop.
     */
    public boolean reloadAccounts = false;

    /**
     * Tab touched by the last push or pop. getItemPosition counts it down to decide how many
     * queries still get POSITION_NONE.
     */
    private int currentTab = 0;

    public TabsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        this.fragmentManager = fm;
    }

    @Override
    public int getItemPosition(Object object) {
        // The flag survives several calls: notifyDataSetChanged makes the pager ask about each
        // page it holds, and currentTab is decremented until it is below 1, after which the next
        // call clears the flag. Example: after a push on tab 2, the first call drops currentTab to
        // 1, the second to 0 and the third clears the flag. All three return POSITION_NONE; later
        // calls return POSITION_UNCHANGED.
        if (newFragmentPending) {
            Log.e("AS", "hey new fragment is true");
            if (currentTab < 1) {
                newFragmentPending = false;
            }
            else {
                currentTab--;
            }
            // the page is no longer present and gets recreated
            return POSITION_NONE;
        }
        else {
            Log.e("AS", "hey new fragment is false");
            // the page stays unchanged
            return POSITION_UNCHANGED;
        }
    }

    /**
     * One stack per tab. The last element is the page on screen and index 0 is the tab's root.
     */
    List<Fragment> tab0Fragments = new ArrayList<Fragment>();
    List<Fragment> tab1Fragments = new ArrayList<Fragment>();
    List<Fragment> tab2Fragments = new ArrayList<Fragment>();
    List<Fragment> tab3Fragments = new ArrayList<Fragment>();

    @Override
    public Fragment getItem(int index) {
        Fragment fragment = null;

        // FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment for
        // the slot. That is why pushes and pops remove the outgoing fragment first.
        switch (index) {
            case 0:
                // The first request for a tab creates its root from fragmentClasses, with the tab
                // index in "position". Later requests return the top of the stack without creating
                // anything.
                if (tab0Fragments.isEmpty()) {
                    String className = fragmentClasses[0];
                    Bundle newBundle = new Bundle();
                    newBundle.putInt("position", 0);
                    fragment = Fragment.instantiate(context, className, newBundle);
                    tab0Fragments.add(fragment);
                } else {
                    fragment = tab0Fragments.get(tab0Fragments.size() - 1);
                    Log.e("AS", "getItem from List0 theClass : " + fragment.getClass().getCanonicalName());
                }
                break;
            case 1:
                if (tab1Fragments.isEmpty()) {
                    Log.e("AS", "getItem 1");
                    String className = fragmentClasses[1];
                    // Tab 1's root takes tabActivity.merchantBundle when one is set, and
                    // "position" is written into that same bundle object.
                    Bundle newBundle = tabActivity.merchantBundle != null ? tabActivity.merchantBundle : new Bundle();
                    newBundle.putInt("position", 1);
                    fragment = Fragment.instantiate(context, className, newBundle);
                    tab1Fragments.add(fragment);
                } else {
                    fragment = tab1Fragments.get(tab1Fragments.size() - 1);
                    Log.e("AS", "getItem from List1 theClass : " + fragment.getClass().getCanonicalName());
                }
                break;
            case 2:
                if (tab2Fragments.isEmpty()) {
                    Log.e("AS", "getItem 2");
                    String className = fragmentClasses[2];
                    Bundle newBundle = new Bundle();
                    newBundle.putInt("position", 2);
                    fragment = Fragment.instantiate(context, className, newBundle);
                    tab2Fragments.add(fragment);
                } else {
                    fragment = tab2Fragments.get(tab2Fragments.size() - 1);
                    String fragClass = fragment.getClass().getCanonicalName();
                    // When the last pop asked for a reload and tab 2's top is a
                    // ManageAccountsCurrent, its balances are loaded again as it is handed back to
                    // the pager.
                    if (reloadAccounts) {
                        if (fragment instanceof ManageAccountsCurrent) {
                            // if it is the current accounts fragment and
                            // had made a change then reload balances
                            ManageAccountsCurrent current = (ManageAccountsCurrent) fragment;
                            current.loadBalances();
                        }
                    }
                    Log.e("AS", "getItem from List2 theClass : " + fragClass);
                }
                break;
            case 3:
                if (tab3Fragments.isEmpty()) {
                    Log.e("AS", "getItem 3");
                    String className = fragmentClasses[3];
                    Bundle newBundle = new Bundle();
                    newBundle.putInt("position", 3);
                    fragment = Fragment.instantiate(context, className, newBundle);
                    tab3Fragments.add(fragment);
                } else {
                    fragment = tab3Fragments.get(tab3Fragments.size() - 1);
                    Log.e("AS", "getItem from List3 theClass : " + fragment.getClass().getCanonicalName());
                }
                break;
            // An index outside 0 to 3 returns null; getCount keeps the pager within that range.
            default:
                break;
        }

        Log.e("AWS", "new log : " + index);

        return fragment;
    }

    /**
     * Pushes a new page of class className onto the given tab, using b as its arguments after
     * "position" is written into it, so the caller's bundle is changed. The push happens only when
     * the tab already holds a root. The outgoing top is removed from the FragmentManager so the
     * pager calls getItem and shows the new top.
     */
    public void addFragment(int position, String className, Bundle b) {
        b.putInt("position", position);
        Fragment newFragment = Fragment.instantiate(context, className);
        newFragment.setArguments(b);
        Fragment prevFragment = null;
        switch (position) {
            case 0:
                currentTab = 0;
                if (!tab0Fragments.isEmpty()) {
                    prevFragment = tab0Fragments.get(tab0Fragments.size() - 1);
                    newFragmentPending = true;
                    tab0Fragments.add(newFragment);
                }
                break;
            case 1:
                currentTab = 1;
                if (!tab1Fragments.isEmpty()) {
                    prevFragment = tab1Fragments.get(tab1Fragments.size() - 1);
                    newFragmentPending = true;
                    tab1Fragments.add(newFragment);
                }
                break;
            case 2:
                currentTab = 2;
                if (!tab2Fragments.isEmpty()) {
                    prevFragment = tab2Fragments.get(tab2Fragments.size() - 1);
                    newFragmentPending = true;
                    tab2Fragments.add(newFragment);
                }
                break;
            case 3:
                currentTab = 3;
                if (!tab3Fragments.isEmpty()) {
                    prevFragment = tab3Fragments.get(tab3Fragments.size() - 1);
                    newFragmentPending = true;
                    tab3Fragments.add(newFragment);
                }
                break;
            default:
                break;
        }
        this.fragmentManager.beginTransaction().remove(prevFragment).commit();
        notifyDataSetChanged();
    }

    /**
     * Goes back one page in the given tab. With more than one page, the top is dropped and true is
     * returned. With a single root that is not the tab's home class (AccountsFragment,
     * ServicesFragment, ManageAccounts or SupportSecurity for tabs 0 to 3), the root is replaced
     * by a fresh home fragment and true is returned. If the root already is the home class,
     * nothing changes and false is returned. Example: tab 0 holding AccountsFragment then X
     * returns true and leaves only AccountsFragment; a second call returns false.
     */
    public boolean popFragment(int position, boolean reloadAccounts) {
        // Stored before anything else, so even a call that changes nothing decides whether getItem
        // reloads balances on tab 2.
        this.reloadAccounts = reloadAccounts;

        Fragment fragment = null;
        boolean popped = false;
        switch (position) {
            case 0:
                currentTab = 0;
                if (tab0Fragments.size() > 1) {
                    fragment = tab0Fragments.get(tab0Fragments.size() - 1);
                    tab0Fragments.remove(tab0Fragments.size() - 1);
                    newFragmentPending = true;
                    popped = true;

                } else if (tab0Fragments.size() == 1) {
                    fragment = tab0Fragments.get(0);
                    // Returns before the FragmentManager transaction and notifyDataSetChanged, so
                    // a tab already at home triggers no rebuild.
                    if (fragment instanceof AccountsFragment)
                        return popped;

                    Bundle bundle = new Bundle();
                    bundle.putInt("position", 0);
                    Fragment newFrag = Fragment.instantiate(context,
                            AccountsFragment.class.getCanonicalName(), bundle);
                    // The home class is also stored so a later rebuild through getItem creates it.
                    fragmentClasses[position] = AccountsFragment.class
                            .getCanonicalName();

                    newFragmentPending = true;
                    tab0Fragments.remove(0);
                    tab0Fragments.add(newFrag);
                    popped = true;
                }
                break;
            case 1:
                currentTab = 1;
                if (tab1Fragments.size() > 1) {
                    fragment = tab1Fragments.get(tab1Fragments.size() - 1);
                    tab1Fragments.remove(tab1Fragments.size() - 1);
                    newFragmentPending = true;
                    popped = true;

                } else if (tab1Fragments.size() == 1) {
                    fragment = tab1Fragments.get(0);

                    if (fragment instanceof ServicesFragment)
                        return popped;

                    Bundle bundle = new Bundle();
                    bundle.putInt("position", 1);
                    Fragment newFrag = Fragment.instantiate(context,
                            ServicesFragment.class.getCanonicalName(), bundle);
                    fragmentClasses[position] = ServicesFragment.class
                            .getCanonicalName();

                    newFragmentPending = true;
                    tab1Fragments.remove(0);
                    tab1Fragments.add(newFrag);
                    popped = true;
                }
                break;
            case 2:
                currentTab = 2;
                if (tab2Fragments.size() > 1) {
                    fragment = tab2Fragments.get(tab2Fragments.size() - 1);
                    tab2Fragments.remove(tab2Fragments.size() - 1);
                    newFragmentPending = true;
                    popped = true;

                } else if (tab2Fragments.size() == 1) {
                    fragment = tab2Fragments.get(0);

                    if (fragment instanceof ManageAccounts)
                        return popped;

                    Bundle bundle = new Bundle();
                    bundle.putInt("position", 2);
                    Fragment newFrag = Fragment.instantiate(context,
                            ManageAccounts.class.getCanonicalName(), bundle);
                    fragmentClasses[position] = ManageAccounts.class
                            .getCanonicalName();

                    newFragmentPending = true;
                    tab2Fragments.remove(0);
                    tab2Fragments.add(newFrag);
                    popped = true;
                }
                break;
            case 3:
                currentTab = 3;
                if (tab3Fragments.size() > 1) {
                    fragment = tab3Fragments.get(tab3Fragments.size() - 1);
                    tab3Fragments.remove(tab3Fragments.size() - 1);
                    newFragmentPending = true;
                    popped = true;

                } else if (tab3Fragments.size() == 1) {
                    fragment = tab3Fragments.get(0);

                    if (fragment instanceof SupportSecurity)
                        return popped;

                    Bundle bundle = new Bundle();
                    bundle.putInt("position", 3);
                    Fragment newFrag = Fragment.instantiate(context,
                            SupportSecurity.class.getCanonicalName(), bundle);
                    fragmentClasses[position] = SupportSecurity.class
                            .getCanonicalName();

                    newFragmentPending = true;
                    tab3Fragments.remove(0);
                    tab3Fragments.add(newFrag);
                    popped = true;
                }
                break;
            default:
                break;
        }

        // Removes the popped page, or the replaced root, from the FragmentManager so the pager
        // builds the new top through getItem.
        this.fragmentManager.beginTransaction().remove(fragment).commit();
        notifyDataSetChanged();
        return popped;
    }

    @Override
    public int getCount() {
        // Fixed tab count, matching the indexes 0 to 3 that getItem handles.
        return 4;
    }

    /**
     * Only tab 0 does anything: when its top page is an AccountsFragment, that page is asked to
     * refresh its balance. The other tabs are no-ops.
     */
    public void refreshTab(int position) {
        switch (position) {
            case 0:
                Fragment fragment = tab0Fragments.get(tab0Fragments.size() - 1);
                if ((fragment instanceof AccountsFragment)) {
                    AccountsFragment walletFragment = (AccountsFragment) fragment;
                    walletFragment.refreshBalance();
                }
                // trigger wallet balance refresh
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            default:
                break;
        }
    }

}
