package cde.com.chess4ever;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The five pages of LeadersActivity, in the order of its tabs: Bullet, Blitz, Rapid, Classic, Tactics.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		return LeadersFragment.newInstance(LeadersFragment.Tipuri[i]);
	}

	@Override
	public int getCount() {
		return LeadersFragment.Tipuri.length;
	}
}
