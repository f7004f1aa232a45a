/*
 * Runs a paged wizard whose steps come from a device-type tree. refreshSteps collects the tree's
 * pages into steps and resizes the adapter, the step strip and the buttons when the list changes.
 * The pager shows one fragment per step plus one extra final page. Whenever the primary page
 * changes, setPrimaryItem calls refreshSteps again, so choices made on one page can add or remove
 * later steps. The result is set to OK on each resume and to cancelled on back.
 */
package com.jalraren.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.action.NavigationClickListener;
import app.device2.Device;
import app.logging.ZoneManager;
import app.tasks.CallbackDispatcher;

import com.jalraren.mobile.UIElements.wizard.StepPagerStrip;
import com.jalraren.mobileapp.R;

import pages.ItemWizardPage;
import pages.SonyDeviceCodes;
import listeners.PrevButtonClickListener;
import permission.PermissionHelper;
import lookup.DeviceLookup;
import model.DeviceCode;
import model.DeviceGroup;
import model.DeviceNode;
import model.DeviceSelectionListener;
import model.DeviceTreeBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class SourcePageWizard extends FragmentActivity implements
		DeviceLookup, DeviceSelectionListener
{
	public static final int DEFAULT_ZONE = 0;

	/**
	 * Replaced in onCreate by the "Zone" extra, or by -1 when the extra is absent.
	 */
	public int     zone = 255;
	public ArrayList steps;
	public DeviceTypeProvider deviceTypes;

	public WizardPagerAdapter pagerAdapter;
	public boolean            reviewMode;
	/**
	 * A one-shot flag: the next page-selected event consumes it and skips resetting reviewMode and
	 * the buttons.
	 */
	public boolean            suppressPageCallback;
	public ViewPager          viewPager;
	public StepPagerStrip     pagerStrip;
	public Button             prevButton, nextButton, middleButton;
	
	// Look up the DeviceNode that belongs to the given key.
	@Override
	public final DeviceNode findNode(final UUID guid) {
		return deviceTypes.root.findById(guid);
	}

	// Refresh wizard steps with respect to their number and current step
	@Override
	public final void refreshSteps()
	{
		// Update steps list from requested device type
		final int[] i = new int[] { 0 };
		// The one-element array lets collectPages report a count back to this method.
		final DeviceTreeBase tree = deviceTypes;
		final ArrayList newSteps = new ArrayList();
		tree.root.collectPages(newSteps, i);
		// Work is done only when the collected list differs from the current one, which keeps the
		// setPrimaryItem-to-refreshSteps cycle from notifying the adapter endlessly.
		if (!newSteps.equals(this.steps))
		{
			// Steps must be assigned first, because updatePageCount and the adapter both read
			// this.steps.
			this.steps = newSteps;
			updatePageCount();
			this.pagerStrip.setPageCount(i[0]);
			this.pagerAdapter.notifyDataSetChanged();
			updateNavigationButtons();
		}
	}

	@Override
	public final DeviceNode getCurrentStep()
	{
		final int currentPage = viewPager.getCurrentItem();
		// Returns null on the extra final page, where the current item equals steps.size().
		return currentPage < steps.size() ? (DeviceNode)steps.get(currentPage) : null;
	}
	
	@Override
	public final void onNodeUpdated(final DeviceNode device){}
	
	@Override
	public final void onBackPressed()
	{
		// Marks a back press as a cancel before the activity finishes.
		setResult(RESULT_CANCELED, new Intent());
		super.onBackPressed();
	}

	@Override
	public final void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		zone = getIntent().getIntExtra("Zone", -1);

		this.deviceTypes = new DeviceTypeProvider(this);
		setContentView(R.layout.wizard_pager);
		// Registers this activity with the tree's listeners so tree changes can call back into it.
		this.deviceTypes.listeners.add(this);

		this.pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
		this.viewPager = (ViewPager)findViewById(R.id.pager);
		// The adapter is attached while steps is still null, and getCount returns 0 until
		// refreshSteps fills it.
		this.viewPager.setAdapter(this.pagerAdapter);
		this.pagerStrip = (StepPagerStrip) findViewById(R.id.strip);
		this.pagerStrip
				.setOnPageSelectedListener(new CallbackDispatcher(this, 3));
		this.nextButton = (Button) findViewById(R.id.next_button);
		this.middleButton = (Button) findViewById(R.id.middle_button);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		this.prevButton = (Button) findViewById(R.id.prev_button);
		final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public final void onPageSelected(final int position) {
						pagerStrip.setCurrentPage(position);
						if (suppressPageCallback) {
							suppressPageCallback = false;
							return;
						}
						reviewMode = false;
						updateNavigationButtons();
					}
				};
		this.viewPager.addOnPageChangeListener(pageChangeListener);

		this.nextButton.setOnClickListener(new NavigationClickListener(this, 2));
		this.prevButton.setOnClickListener(new PrevButtonClickListener(this, 2));
		// Runs after every view field is assigned, because refreshSteps touches the strip, the
		// adapter and the buttons.
		refreshSteps();

		updateNavigationButtons();
	}

	@Override
	public final void onNewIntent(Intent paramIntent) {
		super.onNewIntent(paramIntent);
		setIntent(paramIntent);
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Clears the intent on pause, and onNewIntent puts in the latest one.
		setIntent(null);
	}

	/*
	 * This is called after the permission pop-up menu shows up, if there exists one.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Check whether the first permission was granted or denied.
		if (grantResults.length > 0 && requestCode == 0)
		{
			// Only request code 0 is handled. A grant returns to the main screen, while a denial
			// shows a toast only when the helper says a rationale should be shown.
			if (grantResults[0] == 0)
				// The permission is granted, back to main app.
				JalrarenHelper.pressBack(this);
			else if (grantResults[0] == -1 && PermissionHelper.shouldShowRationale(this))
				// Tell the user why the permission is needed.
				Toast.makeText(this, "The app needs storage permissions to work properly!", Toast.LENGTH_LONG).show();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		setResult(RESULT_OK);
	}

	@Override
	public final void onStart()
	{
		super.onStart();

		// Hide top bar
		if (JalrarenHelper.checkboxPref)
			getWindow().addFlags(1024);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
	}

	/*
	 * Updates the internal page count and returns true iff it changed.
	 */
	public final boolean updatePageCount()
	{
		int i = this.steps.size();
		// The page count is one more than the step count to make room for the final page. For
		// example, 3 steps give a pageCount of 4.
		int j = i + 1;
		for (int index = 0; index < this.steps.size(); ++index)
		{
			DeviceNode deviceNode = (DeviceNode)this.steps.get(index);
			deviceNode.getClass();
		}
		final WizardPagerAdapter localModelCallbacks = this.pagerAdapter;
		if (localModelCallbacks.pageCount != j)
		{
			// If steps.size() is Integer.MAX_VALUE the +1 wraps negative, and this clamps the
			// count back to Integer.MAX_VALUE.
			localModelCallbacks.pageCount = j < 0 ? 2147483647 : j;
			return true;
		}
		return false;
	}

	public final void updateNavigationButtons()
	{
		final int currentPage = this.viewPager.getCurrentItem();
		final int numSteps = this.steps.size();

		// The page just past the last step is the finish page.
		if (currentPage == numSteps)
		{
			this.nextButton.setText(R.string.finish);
			this.middleButton.setVisibility(4);
		}
		else
		{
			this.nextButton.setText(reviewMode ? R.string.review : R.string.next);
			this.nextButton.setBackgroundResource(R.drawable.selectable_item_background);
			TypedValue tv = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, tv, true);

			// The next button is disabled only when the current page index equals the adapter's
			// pageCount.
			this.nextButton.setEnabled(currentPage != this.pagerAdapter.pageCount);
			DeviceNode localItem = (DeviceNode)this.steps.get(currentPage);
			localItem.getClass();

			this.middleButton.setVisibility(4);
			this.middleButton.setOnClickListener(null);
		}

		// The previous button is shown only past the first page.
		this.prevButton.setVisibility(currentPage > 0 ? View.VISIBLE : 4);
	}

	/**
	 * Supplies the tree of wizard pages that refreshSteps walks, the list of code options for the
	 * zone's bound input, and the node for the page on screen.
	 */
	public final class DeviceTypeProvider extends DeviceTreeBase
	{
		public DeviceTypeProvider(Context context) {
		}

		/**
		 * Builds the root choice page. Its "A/V Receiver" branch leads to a brand group, whose
		 * "Sony" branch carries a list of two code nodes.
		 */
		public final DeviceGroup buildDeviceTree()
		{
			ItemWizardPage stvItem = new ItemWizardPage(this);
			stvItem.addChoice("TV/STB");

			DeviceGroup avrItem = new DeviceGroup(this, "A/V Receivers");
			avrItem.addChoice("Arcam");
			avrItem.addChoice("Carver");
			avrItem.addChoice("Denon");
			avrItem.addChoice("Harmon Kardon");
			avrItem.addChoice("Integra");
			avrItem.addChoice("Marantz");
			avrItem.addChoice("Obmelio");
			avrItem.addChoice("Pioneer");
			avrItem.addChoice("Samsung");

			ArrayList<DeviceNode> localrArrayList = new ArrayList<>();
			localrArrayList.add(new DeviceCode(this, "TODO - Test codes 1"));
			localrArrayList.add(new DeviceCode(this, "TODO - Test codes 2"));

			DeviceNode[] locNodeArray = new DeviceNode[1];
			SonyDeviceCodes localSonyDeviceCodes = new SonyDeviceCodes(this);
			DeviceNode[] arrayOfDeviceNode2 = (DeviceNode[])localrArrayList.toArray(new DeviceNode[localrArrayList.size()]);
			localSonyDeviceCodes.codes.addAll(Arrays.asList(arrayOfDeviceNode2));
			locNodeArray[0] = localSonyDeviceCodes;
			avrItem.addBranch("Sony", locNodeArray);
			avrItem.addChoice("Yamaha");
			
			DeviceNode[] locNodeArray2 = new DeviceNode[1];
			locNodeArray2[0] = avrItem;
			stvItem.addBranch("A/V Receiver", locNodeArray2);


			stvItem.addChoice("Bluray/DVD Player");
			stvItem.addChoice("Projector");
			stvItem.addChoice("Air Conditioning");

			return stvItem;
		}

		public final Integer[] getCodeOptions()
		{
			Integer[] localObject2 = null;
			// Picks the first session device whose cache is the very object bound as the current
			// zone's input.
			for(Device localDevice : JalrarenHelper.session.devices)
			{
				if (localDevice.cache != ZoneManager.getInstance().zones[zone].boundInput)
					continue;
				int mIconResource = localDevice.cache.type;

				// Number of code options offered for this device type
				int size;
				switch (mIconResource)
				{
					case 132:
					case 138:
					case 144:
					case 158:
					case 162:
					case 163:
					case 169:
						size = 8;
						break;
					case 134:
					case 137:
					case 145:
					case 146:
						size = 6;
						break;
					case 143:
					case 151:
					case 154:
					case 156:
					case 161:
					case 165:
					case 170:
					case 171:
						size = 1;
						break;
					default:
						size = 0;
						break;
				}

				// Options run from 1 up to the size chosen above. For example, a size of 6 gives 1
				// to 6, and an unlisted type gives an empty array.
				Integer[] localObject1 = new Integer[size];
				localObject2 = localObject1;
				for (int localInt = 0; localInt < size; ++localInt)
					localObject2[localInt] = Integer.valueOf(localInt + 1);
				// Only the first matching device counts.
				break;
			}
			// Returns null when no device matched.
			return localObject2;
		}

		@Override
		public final DeviceNode getCurrentNode()
		{
			return SourcePageWizard.this.getCurrentStep();
		}
	}

	public final class WizardPagerAdapter extends FragmentStatePagerAdapter
	{
		public int pageCount;
		public Fragment primaryItem;

		public WizardPagerAdapter(FragmentManager param)
		{
			super(param);
		}

		/**
		 * Positions past the last step get a plain empty Fragment as the final page.
		 */
		@Override
		public final Fragment getItem(final int position)
		{
			// The page after the last step is the one whose Next button confirms the wizard
			return position < steps.size() ? ((DeviceNode)steps.get(position)).createFragment() : new Fragment();
		}

		@Override
		public final int getCount()
		{
			if (steps == null)
				return 0;
			// Takes the smaller of the stored pageCount and steps plus one, so the pager never
			// asks for a step fragment that does not exist.
			return Math.min(pageCount, steps.size() + 1);
		}

		@Override
		public final void setPrimaryItem(final ViewGroup container, final int position, final Object paramObject)
		{
			Fragment localMessagePageFragment = (Fragment)paramObject;
			super.setPrimaryItem(container, position, paramObject);
			// Refreshes the steps only when the primary fragment actually changes, so choices made
			// on the page just left are reflected.
			if (this.primaryItem != paramObject)
			{
				this.primaryItem = localMessagePageFragment;
				SourcePageWizard.this.refreshSteps();
			}
		}

		@Override
		public final int getItemPosition(Object paramObject)
		{
			// Reports the primary fragment differently from every other fragment when
			// notifyDataSetChanged asks the pager for item positions.
			if (paramObject == primaryItem)
				return -1;
			return -2;
		}
	}
}
