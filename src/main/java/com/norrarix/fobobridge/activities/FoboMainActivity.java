/*
 * Runs the home screen, which pages through the user's own tags, then the tags shared with the
 * user, then one final add page, and can lay a three-column grid of the same items over the pager.
 * onCreate loads and sorts the owned tags from the user document and purges sharee documents whose
 * share record is gone. It also builds the pager and wires the buttons that open and close the
 * grid. onResume rebuilds the pager, picks a page from a notification airpair or the stored
 * "<email>_AIRPAIR" preference, and attaches change listeners; onPause detaches them. Pager page p
 * shows tags[p] while p < tags.size(), then sharees[p - tags.size()], then the add page, and grid
 * cell c opens pager page c - 1. onResume also shows accept or reject dialogs for group-search
 * requests whose helper is the signed-in email.
 */
package com.norrarix.fobobridge.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.documents.GroupSearchHelper;
import com.norrarix.fobobridge.documents.GroupSearchMaster;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.dialogs.RingtonePlayer;
import com.rd.PageIndicatorView;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The "<email>_AIRPAIR" string preference records which page is selected. It holds a tag id or
 * airpair, or "add" for the add page. Page changes, share-list callbacks and onResume all write
 * it, and onResume reads it to restore the page.
 */
public class FoboMainActivity extends BaseActivity {
	
	/**
	 * Static, so it holds the pager that the most recent onCreate found. It is assigned only when
	 * a user database exists.
	 */
	public static ViewPager tagPager;
	/**
	 * A null value means no signed-in user; both onCreate and onResume then open LoginActivity and
	 * finish.
	 */
	private TagListDocument user;
	public RelativeLayout tagListContainer;
	/**
	 * Index of the last page that onPageSelected accepted. The grid and home buttons use it to
	 * toggle that page's fragment, and onPageSelected uses it to deregister callbacks on the page
	 * being left. Rebuilding the adapter in onResume does not reset it.
	 */
	int currentPage = 0;
	/**
	 * Page count taken when the grid or home button is clicked. It stays 0 until the first such
	 * click. The grid cells compare currentPage with it, and the add cell jumps to it.
	 */
	int pageCount = 0;
	private RecyclerView tagRecycler;
	/**
	 * The same list object is handed to both adapters, so any change to it must be followed by
	 * notifyDataSetChanged on each adapter that is showing it.
	 */
	ArrayList<TagModel> tags = new ArrayList<TagModel>();
	private GridLayoutManager gridLayoutManager;
	private TextView titleView;
	/**
	 * Null until the grid is first opened; after that it keeps its last value even when the grid
	 * is closed. For this reason every callback that uses it checks for null first.
	 */
	private FoboMainActivity.TagGridAdapter tagListAdapter;
	private ImageView gridButton;
	private ImageView homeButton;
	private ImageView serverDownIcon;
	PageIndicatorView pageIndicator;
	FoboMainActivity.MainPagerAdapter pagerAdapter;
	/**
	 * Airpair taken from the "airpairNotification" extra. onCreate uses it as the key prefix for
	 * the ringing preferences. onResume selects the matching page and sets it to null once that
	 * page has been selected.
	 */
	String pendingAirpair;
	String currentAirpair;
	private Vibrator vibrator = (Vibrator) FoboApplication.instance.getSystemService(Context.VIBRATOR_SERVICE);
	/**
	 * Replaced by a fresh copy of ShareeTag.getTags() in onCreate and on each resume. The pager
	 * adapter built right after each copy holds the same list object.
	 */
	private ArrayList<ShareeTag> sharees = new ArrayList<ShareeTag>();
	/**
	 * Set for each cell in bindTagView before setTagImage reads it. A tag of type "max" gives
	 * false, any other type gives true, and sharee cells are always true.
	 */
	private Boolean isBridgeMode;
	private Boolean skipUpdate=true;
	/**
	 * US locale, so the group-search coordinates always read "." as the decimal point and "," as
	 * grouping, whatever the device locale. For example, "1,234.5" parses to 1234.5.
	 */
	NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means the support fragment manager restores
		// no saved fragments. The pager therefore always starts from newly created pages.
		super.onCreate(null);
		Log.e("OnCreate","OnCreate");
		setContentView(R.layout.activity_fobo_main);
		tagListContainer = (RelativeLayout) findViewById(R.id.rlTagList);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.label_title_home);
		ImageView saveButton = (ImageView) findViewById(R.id.ivSave);
		ImageView settingsButton = (ImageView) findViewById(R.id.ivSettings);
		gridButton = (ImageView) findViewById(R.id.ivGrid);
		homeButton = (ImageView) findViewById(R.id.ivHome);
		serverDownIcon = (ImageView) findViewById(R.id.ivServerDown);
		saveButton.setVisibility(View.GONE);
		homeButton.setVisibility(View.GONE);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openActivity(GeneralSettingActivity.class);
			}
		});
		// When the extra is absent, pendingAirpair stays null and onResume uses the stored
		// preference to choose the page.
		if(getIntent() != null )
			{
				pendingAirpair=getIntent().getStringExtra("airpairNotification");
			}

		// Logs every extra for debugging; the loop changes no state.
		if (getIntent().getExtras() != null) {
			for (String key : getIntent().getExtras().keySet()) {
				String value = getIntent().getExtras().getString(key);
				Log.d("FOBOMAIN", "Key: " + key + " Value: " + value);
			}

		}
		Bundle intentData = getIntent().getExtras();
		if (intentData != null) {
			intentData.getString("helper");
		}
		// An "isFound" extra ends a ring that is in progress for pendingAirpair. It stops the
		// vibration and the ringtone, then restores the ring volume and ringer mode saved under
		// that airpair's keys (each defaults to 2). Finally it clears the ring flag and the
		// LONG_PRESS preference.
		if (getIntent().getStringExtra("isFound")!=null) {
		if(FoboApplication.instance.getIntPreference(pendingAirpair+"_ISRING",0)!=0) {
			vibrator.cancel();
			RingtonePlayer.stopRingtone();
			AudioManager audioManager = (AudioManager) FoboApplication.instance.getSystemService(FoboApplication.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_RING, FoboApplication.instance.getIntPreference(pendingAirpair + "_VOLUME", 2), 0);
			audioManager.setRingerMode(FoboApplication.instance.getIntPreference(pendingAirpair + "_RINGERMODE", 2));
			// Writes back the ringer mode that is now actually in effect after setRingerMode.
			FoboApplication.instance.putIntPreference(pendingAirpair + "_RINGERMODE", audioManager.getRingerMode());

			FoboApplication.instance.putIntPreference(pendingAirpair + "_ISRING", 0);
			FoboApplication.instance.putStringPreference("LONG_PRESS", "");
		}
		}
		// The whole pager setup below runs only for a signed-in user; otherwise the else branch
		// sends the user to login.
		user = FoboApplication.instance.getAuthHelper().getDatabase();
		if (user != null){

			// The cast needs getTags() to return an ArrayList, because the adapters and the sort
			// below work on this concrete list.
			tags = (ArrayList<TagModel>) user.getTags();
			// Prefetch makes each QueryRow carry its Document, so getDocument() below needs no
			// separate lookup.
			Query query = FoboApplication.instance.getDatabaseHelper().getShareeTagsView().createQuery();
			query.setPrefetch(true);
			try
			{
				for (QueryRow queryRow : query.run())
				{
					Document document = queryRow.getDocument();
					String me= FoboApplication.instance.getAuthHelper().getEmail();

					// Only documents owned by someone else are checked. If the share record with
					// id "SHARE::" + airpair + "::" + email cannot be obtained, both that record
					// and the row's document are purged, so the tag no longer appears as shared
					// with this user.
					if(document != null && !me.equals(document.getProperty("owner"))){
						if(document.getProperty("airpair") != null){
							currentAirpair=document.getProperty("airpair").toString();
							ShareeTag shareeTag = ShareeTag.obtainTag("SHARE::" + currentAirpair +"::"+me);
							if(shareeTag == null)
							{
								FoboApplication.instance.getDatabaseHelper().getDocument("SHARE::" + currentAirpair + "::" + me).purge();
								document.purge();
							}
						}
					}
				}
			}
			catch (CouchbaseLiteException e)
			{
				e.printStackTrace();
			}
			// Seeds the selection preference only when it is empty. The first owned tag is used,
			// and when there are no owned tags, the first sharee's airpair is used.
			if(FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR","").equals(""))
			{
				if(tags != null && tags.size() > 0)
				{
					FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR", tags.get(0).getTagId().toString());
				}
				else if(sharees != null && sharees.size() > 0)
				{
					FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR",sharees.get(0).getProperty("airpair").toString());
				}
				else
				{
					Log.e("Name","null");
				}
			}
			// Sorts ascending by sort order through subtraction. For example, orders 3 and 1 give
			// 2, so the tag with order 1 comes first. Both adapters and every index computation
			// below rely on this order.
			Collections.sort(tags, new Comparator() {
				public int compare(Object o1, Object o2) {
					TagModel x1 = (TagModel) o1;
					TagModel x2 = (TagModel) o2;
					return compareTags(x1, x2);
				}

				public int compareTags(TagModel x1, TagModel x2) {
					return x1.getSortOrder() - x2.getSortOrder();
				}
			});
			// Snapshot copy; later additions and removals reach this screen through the share-list
			// callback set in onResume.
			sharees = new ArrayList<>(ShareeTag.getTags());
			// The adapter holds the same tags and sharees lists, so its getCount follows any later
			// removal from them.
			pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), tags, sharees);
			tagPager = (ViewPager) findViewById(R.id.viewPager);
			pageIndicator = (PageIndicatorView) findViewById(R.id.pageIndicatorView);
			tagPager.setAdapter(pagerAdapter);

			// A limit of count - 1 keeps every page's fragment alive, so a fragment's callbacks
			// stay registered while it is off screen. For example, 2 tags and 1 sharee give count
			// 4 and limit 3. With only the add page the limit is 0, which ViewPager raises to its
			// minimum of 1.
			tagPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
			tagPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// Leaving a page deregisters both the owner and the sharee callbacks on the
					// previous page's fragment, so only the selected page keeps them. The three
					// ranges follow the page layout: with 2 tags and 1 sharee, pages 0–1 are owned
					// tags, page 2 is sharees[0], and page 3 is the add page.
					if (currentPage != position) {
						Log.e("Sos Deregister?","Deregister"+currentPage);
						((TagDetailFragment) pagerAdapter.getItem(currentPage)).deregisterOwnerCallback();
						((TagDetailFragment) pagerAdapter.getItem(currentPage)).deregisterShareeCallback();
					}
					// An owned-tag page stores its tag id as the selection and refreshes its
					// fragment.
					if(position < tags.size()){
						FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR",tags.get(position).getTagId().toString());
						((TagDetailFragment) pagerAdapter.getItem(position)).refreshOnResume();
						currentPage = position;

					}else if(position < tags.size() + sharees.size())
					{
						// A sharee page is kept only if both the sharee and its owner tag exist,
						// both have an airpair, and the owner tag has a name. Otherwise the sharee
						// is dropped from the list, the grid and the pager. In the dropping
						// branches currentPage is not updated.
						TagModel owner = ((TagDetailFragment) pagerAdapter.getItem(position)).getOwnerTag();
						ShareeTag sharee = sharees.get(position - tags.size());
						if(sharee != null && owner != null)
						{
							if(sharee.getProperty("airpair") != null && owner.getProperty("airpair") != null)
							{
								if(((TagDetailFragment) pagerAdapter.getItem(position)).getOwnerTag() != null && ((TagDetailFragment) pagerAdapter.getItem(position)).getOwnerTag().getProperty("name") == null)
								{
									// Removing from the shared list first shrinks getCount before
									// the pager is notified. The cached fragment is then dropped
									// by airpair, and getItemPosition's POSITION_NONE makes the
									// pager request every page again.
									sharees.remove(position - tags.size());
									if(tagListAdapter != null)
									{
										tagListAdapter.notifyDataSetChanged();
									}
									pagerAdapter.removeShareeFragment(((TagDetailFragment) pagerAdapter.getItem(position)).getShareeTag());
									pagerAdapter.notifyDataSetChanged();
								}
								else if(sharees.get(position - tags.size()).getProperty("airpair") == null)
								{
									sharees.remove(position - tags.size());
									if(tagListAdapter != null)
									{
										tagListAdapter.notifyDataSetChanged();
									}
									pagerAdapter.removeShareeFragment(((TagDetailFragment) pagerAdapter.getItem(position)).getShareeTag());
									pagerAdapter.notifyDataSetChanged();
								}
								else
								{
									// A valid sharee page stores the sharee's airpair as the
									// selection.
									FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR",sharees.get(position - tags.size()).getProperty("airpair").toString());
									((TagDetailFragment) pagerAdapter.getItem(position)).refreshOnResume();
									currentPage = position;
								}
							}
							else
							{
								if(sharee != null)
								{
									// When an airpair is missing, the sharee is also passed to
									// ShareeTag.removeTag. The branch for a missing name only
									// drops it from this screen.
									ShareeTag.removeTag(sharee);
									sharees.remove(sharee);
									if(tagListAdapter != null)
									{
										tagListAdapter.notifyDataSetChanged();
									}
									pagerAdapter.removeShareeFragment(((TagDetailFragment) pagerAdapter.getItem(position)).getShareeTag());
									pagerAdapter.notifyDataSetChanged();
								}
							}
						}
						else
						{
							if(sharee != null)
							{
								ShareeTag.removeTag(sharee);
								sharees.remove(sharee);
								if(tagListAdapter != null)
								{
									tagListAdapter.notifyDataSetChanged();
								}
								pagerAdapter.removeShareeFragment(((TagDetailFragment) pagerAdapter.getItem(position)).getShareeTag());
								pagerAdapter.notifyDataSetChanged();
							}
						}
					}
					else
					{
						// The add page is recorded as the literal "add", which onResume maps back
						// to the last page.
						FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR","add");
						((TagDetailFragment) pagerAdapter.getItem(position)).refreshOnResume();
						currentPage = position;
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});

			// The indicator count includes the add page, matching getCount.
			pageIndicator.setCount(pagerAdapter.getCount());

			// Each time the grid opens it inflates a new view_taglist and a new TagGridAdapter
			// over the shared lists. beginFakeDrag puts the pager into a fake drag, during which
			// ViewPager consumes real touch events, so the pages underneath cannot be swiped while
			// the grid shows. Every path that closes the grid ends the fake drag.
			gridButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pageCount = tagPager.getAdapter().getCount();
					// currentPage < pageCount is what keeps pagerAdapter.getItem(currentPage) inside the
					// page range before the cast.
					if(pageCount > 1 && currentPage < pageCount)
					{
						((TagDetailFragment) pagerAdapter.getItem(currentPage)).setFunctionClickable(true);
					}
					homeButton.setVisibility(View.VISIBLE);
					gridButton.setVisibility(View.GONE);
					tagListContainer.setVisibility(View.VISIBLE);
					View tagView = getLayoutInflater().inflate(R.layout.view_taglist, null);
					tagRecycler = (RecyclerView) tagView.findViewById(R.id.rvTagList);
					ImageView cancelButton = (ImageView) tagView.findViewById(R.id.ivCancel);
					gridLayoutManager = new GridLayoutManager(FoboMainActivity.this, 3);
					tagListAdapter = new FoboMainActivity.TagGridAdapter(tags, sharees);
					tagRecycler.setHasFixedSize(true);
					tagRecycler.setLayoutManager(gridLayoutManager);
					tagRecycler.setAdapter(tagListAdapter);
					tagListAdapter.notifyDataSetChanged();
					// Closing through cancel also detaches the recycler's adapter before the
					// overlay views are removed.
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							homeButton.setVisibility(View.GONE);
							gridButton.setVisibility(View.VISIBLE);
							tagRecycler.setAdapter(null);
							tagListContainer.removeAllViews();
							tagListContainer.setVisibility(View.GONE);
							unregisterTagListeners();
							// endFakeDrag throws when no fake drag is active. The isFakeDragging
							// check avoids that case, and the catch ignores any other failure.
							try {
								if (tagPager.isFakeDragging()) {
									tagPager.endFakeDrag();
								}
							} catch (Exception e) {
								e.getLocalizedMessage();
							}
							titleView.setText(R.string.label_title_home);
						}
					});
					tagListContainer.addView(tagView);
					tagListContainer.bringToFront();
					tagPager.beginFakeDrag();
					titleView.setText(R.string.label_tag_list);
					// Status listeners are only registered while a grid adapter exists.
					// unregisterTagListeners clears them when the grid closes.
					registerTagListeners();
				}
			});

			// Reverses the grid button: the current page's fragment is made not clickable, the
			// overlay is removed, the fake drag ends and the status listeners are cleared.
			homeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pageCount = tagPager.getAdapter().getCount();
					if(pageCount > 1 && currentPage < pageCount)
					{
						((TagDetailFragment) pagerAdapter.getItem(currentPage)).setFunctionClickable(false);
					}
					homeButton.setVisibility(View.GONE);
					gridButton.setVisibility(View.VISIBLE);
					tagListContainer.removeAllViews();
					tagListContainer.setVisibility(View.GONE);
					try {
						if (tagPager.isFakeDragging()) {
							tagPager.endFakeDrag();
						}
					} catch (Exception e) {
						e.getLocalizedMessage();
					}
					titleView.setText(R.string.label_title_home);
					unregisterTagListeners();
				}
			});

			Log.e("Action","Main oncreate "+currentPage+ "  adapder "+pageCount);
		}
		else {
			openActivity(LoginActivity.class);
			finish();
		}
	}

	/**
	 * Keeps its own list of created fragments, indexed by pager position, separate from the state
	 * that FragmentStatePagerAdapter saves. This lets the activity call methods on any page's
	 * fragment through getItem.
	 */
	class MainPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<TagModel> tags;
		private ArrayList<ShareeTag> sharees;
		private ArrayList<TagDetailFragment >fragments;
		/**
		 * Holds references to the activity's lists, not copies, so its count follows changes made
		 * to them.
		 */
		public MainPagerAdapter(FragmentManager fm, ArrayList<TagModel> tags, ArrayList<ShareeTag> sharees) {
			super(fm);
			this.tags = tags;
			this.sharees = sharees;
			fragments = new ArrayList<>();
		}

		/**
		 * Because every page reports POSITION_NONE, each notifyDataSetChanged makes the pager
		 * re-request every page. getItem then returns the cached fragment for any position that
		 * has one.
		 */
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE: pages are always recreated
			return POSITION_NONE;
		}

		/**
		 * Returns the cached fragment when one exists. Otherwise it creates one: owned tags with
		 * flags (false,false), sharees with (true,false), and the last position as the add page
		 * with a null airpair and (true,true). With 2 tags and 1 sharee, positions 0 and 1 are
		 * owned, 2 is the sharee, and 3 is the add page.
		 */
		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			Log.e("pos",""+position+" vs "+fragments.size()+"vs"+getCount()+" -> "+tags.size()+" -> "+sharees.size()+"-->"+skipUpdate);
			TagDetailFragment fragment;

			if(fragments.size() > position && fragments.get(position) != null){
				return fragments.get(position);
			}else{

				if (position < getCount()-1){
					// Creation also writes the activity's currentAirpair, so that field ends up
					// holding the last page created.
					if (tags.size() > position){
						currentAirpair = tags.get(position).getTagId();
						fragment = TagDetailFragment.newInstance(currentAirpair, Boolean.valueOf(false), Boolean.valueOf(false));
						// ArrayList.add(index, …) needs position <= fragments.size(), so new
						// fragments must be requested in rising position order with no gaps.
						fragments.add(position, fragment);
						skipUpdate = true;
					} else if (sharees.size() != 0 ) {
						currentAirpair = (String) sharees.get(position - tags.size()).getProperty("airpair");
						fragment = TagDetailFragment.newInstance(currentAirpair, Boolean.valueOf(true), Boolean.valueOf(false));
						fragments.add(position, fragment);
						skipUpdate = true;
					}
					return fragments.get(position);
				}else{
					fragments.add(position, TagDetailFragment.newInstance(null, Boolean.valueOf(true), Boolean.valueOf(true)));
					skipUpdate = true;
					return fragments.get(position);
				}
			}
		}

		/**
		 * The number of cached fragments. onResume compares it with getCount() - 1 to tell whether
		 * every tag and sharee page has been created yet.
		 */
		public int getFragmentCount(){
			return fragments.size();
		}

		/**
		 * One page per owned tag, one per sharee, and one add page, so the count is 1 when both
		 * lists are empty.
		 */
		@Override
		public int getCount() {
			return tags.size() + sharees.size() + 1;
		}

		/**
		 * Removes the first cached fragment whose airpair equals the sharee's airpair; fragments
		 * after it move down one index. A null sharee, or one without an airpair, removes nothing.
		 */
		public void removeShareeFragment(ShareeTag shareeTag)
		{
			synchronized (fragments)
			{
				for(TagDetailFragment fragment : fragments)
				{
					if (shareeTag != null && shareeTag.getProperty("airpair") != null && shareeTag.getProperty("airpair").equals(fragment.getAirpair()))
					{
						Log.e("Sharee","Remove Item: "+shareeTag.getAirpair());
						// The break right after the removal stops the for-each from stepping over
						// the changed list, which would throw ConcurrentModificationException.
						fragments.remove(fragment);
						break;
					}
				}
			}


		}
	}

	/**
	 * Cell 0 is the add cell, cells 1..tags.size() are owned tags, and the cells after them are
	 * sharees, so the item count equals the pager's count.
	 */
	class TagGridAdapter extends RecyclerView.Adapter {
		private ArrayList<TagModel> tags = new ArrayList<>();
		private ArrayList<ShareeTag> sharees = new ArrayList<>();
		/**
		 * The background of the cell being bound, mutated so the stroke change does not reach
		 * other views using the same drawable.
		 */
		private GradientDrawable stroke;

		public TagGridAdapter(ArrayList<TagModel> tags, ArrayList<ShareeTag> sharees) {
			this.tags = tags;
			this.sharees = sharees;
		}

		@Override
		public int getItemCount() {
			return tags.size() + sharees.size() + 1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createTagView(parent, viewType);
		}

		/**
		 * Caches the list_item_tag child views so each bind only sets their content.
		 */
		public class TagViewHolder extends RecyclerView.ViewHolder {
			View rootView;
			TextView nameText;
			TextView connectText;
			TextView shareeNameText;
			ImageView tagImage;
			ImageView sharedIcon;
			ImageView addIcon;
			ImageView alertIcon;

			TagViewHolder(View itemView) {
				super(itemView);
				rootView = itemView;
				nameText = (TextView) itemView.findViewById(R.id.tvTagName);
				connectText = (TextView) itemView.findViewById(R.id.tvConnect);
				shareeNameText = (TextView) itemView.findViewById(R.id.tvShareeName);
				tagImage = (ImageView) itemView.findViewById(R.id.ivTag);
				sharedIcon = (ImageView) itemView.findViewById(R.id.ivSharedTag);
				addIcon = (ImageView) itemView.findViewById(R.id.ivAddTag);
				alertIcon = (ImageView) itemView.findViewById(R.id.ivAlert);
			}

		}

		public  TagViewHolder createTagView(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_tag, parent, false);
			return new TagViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindTagView((TagViewHolder) holder, position);
		}

		/**
		 * Binds on the UI thread, where runOnUiThread runs its runnable at once, so every stroke
		 * and text change below is done before the method returns. The position decides the
		 * layout: 0 is the add cell, and otherwise the owned or sharee branch applies.
		 */
		public void bindTagView(final TagViewHolder holder, final int position) {
			if(position == 0) {
				holder.addIcon.setBackground(getResources().getDrawable(R.drawable.taglist_bridge_border));
				// mutate() makes this drawable independent before its gray stroke is set, so the
				// shared taglist_bridge_border resource keeps its original stroke.
				stroke = (GradientDrawable) holder.addIcon.getBackground().mutate();
				stroke.setStroke(15, Color.GRAY);
				holder.nameText.setText(FoboMainActivity.this.getString(R.string.label_text_add_tag));
				holder.connectText.setText("");
				holder.sharedIcon.setVisibility(View.GONE);
				holder.nameText.setTextColor(Color.GRAY);
				holder.tagImage.setVisibility(View.GONE);
				holder.addIcon.setVisibility(View.VISIBLE);
				holder.alertIcon.setVisibility(View.GONE);
				// Closes the grid and jumps to pageCount. The pager clamps that index to its last
				// page, which is the add page.
				holder.addIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (currentPage < pageCount) {
							((TagDetailFragment) pagerAdapter.getItem(currentPage)).setFunctionClickable(true);
						}
						tagListContainer.removeAllViews();
						tagListContainer.setVisibility(View.GONE);
						try {
							if (tagPager.isFakeDragging()) {
								tagPager.endFakeDrag();
							}
						} catch (Exception e) {
						}
						titleView.setText(R.string.label_title_home);
						tagPager.setCurrentItem(pageCount);
						homeButton.setVisibility(View.GONE);
						gridButton.setVisibility(View.VISIBLE);
					}
				});
			}
			else {
				holder.connectText.setText("");
				// Owned tags fill cells 1..tags.size(). For example, with 2 tags, cells 1 and 2
				// read tags[0] and tags[1], and cell 3 reads sharees[0].
				if (tags.size() > position - 1) {
					if (tags != null) {
						TagModel tagItem = tags.get(position - 1);
						if(tagItem.isAlertPending()){
							holder.alertIcon.setVisibility(View.VISIBLE);
						}else{
							holder.alertIcon.setVisibility(View.GONE);
						}
						// Sets the field that setTagImage reads, so it has to come before that
						// call.
						isBridgeMode = tagItem.getProperty("type").toString().equals("max") ? false : true;
						String tagName = (String) tagItem.getProperty("name");
						// Names longer than 11 characters keep their first 11 plus "...". For
						// example, "Living Room Keys" becomes "Living Room...".
						tagName = tagName != null && tagName.length() > 11 ? tagName.substring(0, 11) + "..." : tagName;
						holder.nameText.setText(tagName);
						holder.sharedIcon.setVisibility(View.GONE);
						final String color = (String) tagItem.getProperty("color");
						setTagImage(holder.tagImage, color, tagItem);
						if (isBridgeMode)
							holder.tagImage.setBackground(getResources().getDrawable(R.drawable.taglist_bridge_border));
						else
							holder.tagImage.setBackground(getResources().getDrawable(R.drawable.tag_max_border));

						// Drawables from one resource share their state, so the cell's drawable is
						// mutated before its stroke is set. The stroke colour marks the state:
						// connect colour when connected, gray when disconnected, blue when
						// tracked by someone else.
						stroke = (GradientDrawable) holder.tagImage.getBackground().mutate();
						if (tagItem.isConnected()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									stroke.setStroke(15, getResources().getColor(R.color.colorconnect));
									holder.connectText.setText(FoboMainActivity.this.getString(R.string.label_text_now));
									FoboApplication.instance.getBitmapHelper().setGrayscale(holder.tagImage, false);
									holder.shareeNameText.setVisibility(View.INVISIBLE);
								}
							});
						} else {
							// The share status decides the look. "sharee_disconnected" and
							// "owner_disconnected" give a gray, grayscale cell. Any other value is
							// shown, cut to 11 characters, as the name of whoever is tracking the
							// tag, with a blue stroke.
							final String status = FoboApplication.instance.getShareeHelper().getShareStatus(tagItem);
							if (status.equals("sharee_disconnected") || status.equals("owner_disconnected")) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										stroke.setStroke(15, Color.GRAY);
										holder.connectText.setText(FoboMainActivity.this.getString(R.string.label_text_disconnected));
										FoboApplication.instance.getBitmapHelper().setGrayscale(holder.tagImage, true);
										holder.shareeNameText.setVisibility(View.INVISIBLE);
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										stroke.setStroke(15, getResources().getColor(R.color.colorblue));
										holder.connectText.setText(FoboMainActivity.this.getString(R.string.fobo_share_trackme));
										String name = status.length() > 11 ? status.substring(0, 11) + "..." : status;
										holder.shareeNameText.setText(name);
										holder.shareeNameText.setVisibility(View.VISIBLE);
										FoboApplication.instance.getBitmapHelper().setGrayscale(holder.tagImage, false);
									}
								});
							}
						}
					}
				} else {
					if (sharees != null) {
						ShareeTag shareeTag;
						if(this.tags != null)
						{
							// Skips the add cell and the owned cells. For example, with 2 tags,
							// cell 3 reads sharees[0].
							shareeTag = sharees.get(position - this.tags.size() - 1);
						}
						else
						{
							shareeTag = sharees.get(position - 1);
						}
						// A sharee cell shows the alert icon when the owner is alerting, and
						// always shows the shared badge and the bridge border.
						if(shareeTag.isOwnerAlerting()){
							holder.alertIcon.setVisibility(View.VISIBLE);
						}else{
							holder.alertIcon.setVisibility(View.GONE);
						}
						isBridgeMode = true;
						final TagModel tag = shareeTag.getTag();
						String tagName = (String) tag.getProperty("name");
						tagName = tagName != null && tagName.length() > 11 ? tagName.substring(0, 11) + "..." : tagName;
						holder.nameText.setText(tagName);
						holder.sharedIcon.setVisibility(View.VISIBLE);
						final String color = (String) tag.getProperty("color");
						setTagImage(holder.tagImage, color, tag);
						holder.tagImage.setBackground(getResources().getDrawable(R.drawable.taglist_bridge_border));
						stroke = (GradientDrawable) holder.tagImage.getBackground().mutate();
						if(shareeTag.isConnected())
						{
							stroke.setStroke(15, getResources().getColor(R.color.colorconnect));
							holder.connectText.setText("");
							holder.connectText.setText(FoboMainActivity.this.getString(R.string.label_text_now));
							holder.shareeNameText.setVisibility(View.INVISIBLE);
							FoboApplication.instance.getBitmapHelper().setGrayscale(holder.tagImage, false);
						}
						else
						{
							// The tag status picks the stroke. "sharee" gives the connect colour
							// and the "now" label. "owner" and "other" give blue with the matching
							// track-me label. Anything else gives a gray, grayscale cell.
							final String shareeStatus = FoboApplication.instance.getShareeHelper().getTagStatus(shareeTag, tag);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(shareeStatus.equals("sharee"))
									{
										stroke.setStroke(15, getResources().getColor(R.color.colorconnect));
										holder.connectText.setText("");
										holder.connectText.setText(FoboMainActivity.this.getString(R.string.label_text_now));
										holder.shareeNameText.setVisibility(View.INVISIBLE);
										FoboApplication.instance.getBitmapHelper().setGrayscale(holder.tagImage, false);
									}
									else if(shareeStatus.equals("owner")) {
										stroke.setStroke(15, getResources().getColor(R.color.colorblue));
										holder.connectText.setText("");
										holder.connectText.setText(FoboMainActivity.this.getString(R.string.fobo_share_trackme));
										holder.shareeNameText.setText(getString(R.string.fobo_share_trackme_owner));
										holder.shareeNameText.setVisibility(View.VISIBLE);
										FoboApplication.instance.getBitmapHelper().setGrayscale(holder.tagImage, false);
									}
									else if(shareeStatus.equals("other"))
									{
										stroke.setStroke(15, getResources().getColor(R.color.colorblue));
										holder.connectText.setText("");
										holder.connectText.setText(FoboMainActivity.this.getString(R.string.fobo_share_trackme));
										holder.shareeNameText.setText(getString(R.string.fobo_share_trackme_other));
										holder.shareeNameText.setVisibility(View.VISIBLE);
										FoboApplication.instance.getBitmapHelper().setGrayscale(holder.tagImage, false);
									}
									else
									{
										stroke.setStroke(15, Color.GRAY);
										holder.connectText.setText("");
										holder.connectText.setText(FoboMainActivity.this.getString(R.string.label_text_disconnected));
										holder.shareeNameText.setVisibility(View.INVISIBLE);
										FoboApplication.instance.getBitmapHelper().setGrayscale(holder.tagImage, true);
									}
								}
							});
						}

					}
				}
			}
			// Every cell except the add cell, whose tag image is hidden, opens pager page position
			// - 1 and closes the grid. For example, cell 1 opens page 0.
			holder.tagImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (currentPage < pageCount) {
						((TagDetailFragment) pagerAdapter.getItem(currentPage)).setFunctionClickable(false);
					}
					tagListContainer.removeAllViews();
					tagListContainer.setVisibility(View.GONE);
					try {
						if (tagPager.isFakeDragging()) {
							tagPager.endFakeDrag();
						}
					} catch (Exception e) {
						e.getLocalizedMessage();
					}
					titleView.setText(R.string.label_title_home);
					tagPager.setCurrentItem(position - 1);
					homeButton.setVisibility(View.GONE);
					gridButton.setVisibility(View.VISIBLE);
				}
			});

		}

		/**
		 * Bridge tags and max tags use separate colour names and image sets. A colour not listed
		 * leaves the ImageView's current image in place. "photo" loads the tag's own picture.
		 */
		private void setTagImage(ImageView icon, String color, TagModel tagItem) {
			if (isBridgeMode) {
				if (color.equals("black")) {
					icon.setImageResource(R.drawable.fbr_black);
				} else if (color.equals("white")) {
					icon.setImageResource(R.drawable.fbr_white);
				} else if (color.equals("red")) {
					icon.setImageResource(R.drawable.fbr_red);
				} else if (color.equals("pink")) {
					icon.setImageResource(R.drawable.fbr_pink);
				}
				else if (color.equals("photo")) {
					loadPhoto(icon, tagItem, isBridgeMode);
				}
			} else {
				if (color.equals("black")) {
					icon.setImageResource(R.drawable.tag_black);
				} else if (color.equals("white")) {
					icon.setImageResource(R.drawable.tag_white);
				} else if (color.equals("orange")) {
					icon.setImageResource(R.drawable.tag_orange);
				} else if (color.equals("blue")) {
					icon.setImageResource(R.drawable.tag_blue);
				} else if (color.equals("pink")) {
					icon.setImageResource(R.drawable.tag_maroon);
				} else if (color.equals("green")) {
					icon.setImageResource(R.drawable.tag_green);
				}
				else if (color.equals("photo")) {
					loadPhoto(icon, tagItem, isBridgeMode);
				}
			}
		}

		/**
		 * Thumbnails are cached by airpair. On a cache miss the photo stream is decoded with
		 * inSampleSize 3 and stored as a circular thumbnail, then read back from the cache. Any
		 * exception shows the black image for the tag's mode instead.
		 */
		private void loadPhoto(ImageView icon, TagModel tag, Boolean isBridgeMode) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 3;
			Bitmap bitmap;
			try {
				if (FoboApplication.instance.getBitmapHelper().getBitmap(tag.getProperty("airpair").toString()) == null) {
					Bitmap realImage = BitmapFactory.decodeStream(tag.getPhotoStream(), null, options);
					FoboApplication.instance.getBitmapHelper().cacheCircularThumbnail(realImage, tag.getProperty("airpair").toString(), isBridgeMode.booleanValue());
				}
				bitmap = FoboApplication.instance.getBitmapHelper().getBitmap(tag.getProperty("airpair").toString());
				Log.e("Camera","camera found");
			} catch (Exception e) {
				if(isBridgeMode.booleanValue()) bitmap = BitmapFactory.decodeResource(FoboMainActivity.this.getResources(), R.drawable.fbr_black);
				else bitmap = BitmapFactory.decodeResource(FoboMainActivity.this.getResources(), R.drawable.tag_black);
				e.printStackTrace();
			}
			icon.setImageBitmap(bitmap);
		}
	}

	/**
	 * Net effect: the grid button shows the alert icon if any owned tag has a pending alert, and
	 * the plain icon otherwise. Each non-alerting tag resets the icon until the first alerting one
	 * sets it and stops the loop. An empty list leaves the icon as it is.
	 */
	private void updateTagAlertIcon() {
		if(!tags.isEmpty()){
			for(int i=0;i<tags.size();i++){
				if(tags.get(i).isAlertPending()){
					gridButton.setImageResource(R.drawable.grid_icon_alert);
					break;
				}else{
					gridButton.setImageResource(R.drawable.grid_icon);
				}
			}
		}
	}

	/**
	 * Scans until the first alerting sharee, which sets the alert icon only if it has an airpair.
	 * Each quiet sharee before it resets the icon and lets the owned tags decide. For example,
	 * sharees [quiet, alerting] first apply the owned-tag result and then set the alert icon.
	 */
	private void updateShareeAlertIcon() {
		if(!sharees.isEmpty()){
			for(int i=0;i<sharees.size();i++){
				if(sharees.get(i).isOwnerAlerting()){
					if(sharees.get(i).getProperty("airpair") != null){
						gridButton.setImageResource(R.drawable.grid_icon_alert);
					}
					break;
				}else{
					// No sharee alert: the owned tags decide the icon.
					gridButton.setImageResource(R.drawable.grid_icon);
					updateTagAlertIcon();
				}
			}
		}
	}

	/**
	 * Each owned tag's status events and each sharee's indicator events redraw the whole grid on
	 * the UI thread. Nothing is registered when no grid adapter exists.
	 */
	public void registerTagListeners() {
		if(tagListAdapter != null){
			for(TagModel tag : tags){
				tag.setStatusListener(new TagModel.StatusListener() {
					@Override
					public void onConnected() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tagListAdapter.notifyDataSetChanged();
							}
						});
					}

					@Override
					public void onDisconnected() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tagListAdapter.notifyDataSetChanged();
							}
						});
					}
				});
			}
			for (ShareeTag sharee: sharees ) {
				sharee.setIndicator(new ShareeTag.IndicatorCallback() {
					@Override
					public void onActive() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tagListAdapter.notifyDataSetChanged();
							}
						});
					}

					@Override
					public void onInactive() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tagListAdapter.notifyDataSetChanged();
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Clears on the UI thread, which is where the listeners registered above do their grid
	 * refreshes.
	 */
	public void unregisterTagListeners() {
		if(tagListAdapter != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (TagModel tag : tags) {
						tag.clearStatusListener();
					}
					for (ShareeTag sharee : sharees) {
						sharee.clearIndicator();
					}
				}
			});
		}
	}

	/**
	 * Posts to the UI thread, so it may be called from any thread.
	 */
	public void setServerDownVisible(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(visible){
					serverDownIcon.setVisibility(View.VISIBLE);
				}else{
					serverDownIcon.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Passes a new empty Bundle to super, so outState never receives the fragment manager's saved
	 * state. This matches onCreate passing null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(new Bundle());
	}

	/**
	 * Removes the share-list callback and every change and state listener that onResume set, so
	 * events stop updating this screen while it is paused. onResume attaches them again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		ShareeTag.clearShareListCallback();
		for (int i = 0; i < tags.size(); i++) {
			tags.get(i).clearChangeListener();
		}
		for (int i = 0; i < sharees.size(); i++) {
			sharees.get(i).clearStateListener();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

	}
	/**
	 * Rebuilds only when onCreate has created a pager adapter. A user who signs in after onCreate
	 * skips the rebuild, but the group-search check below still runs.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e("Action","ONRESUME");

		user = FoboApplication.instance.getAuthHelper().getDatabase();
		if(user != null){
			if(pagerAdapter != null) {

				Log.e("Action","Main onresume "+currentPage+ "  adapder "+pageCount);
				// Takes a fresh sharee snapshot, then detaches the old adapter before setting a
				// new one. The new adapter starts with an empty fragment cache, so the
				// page-selection code waits for it to be filled.
				sharees = new ArrayList<>(ShareeTag.getTags());

				tagPager.setAdapter(null);
				pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), tags, sharees);
				tagPager.setAdapter(pagerAdapter);
				pageIndicator.setCount(pagerAdapter.getCount());

				// Added sharees are appended at the end. For example, 1 tag and 2 sharees after
				// the addition give page 2 for the new sharee. A removal only proceeds when the
				// sharee is in the list; it stops its listener and alerting, drops its page,
				// rebuilds the pager and returns to page 0.
				ShareeTag.setShareListCallback(new ShareeTag.ShareListCallback() {
					@Override
					public void onShareListChanged(final ShareeTag sharee, final Boolean added) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (added) {
									skipUpdate = false;
									sharees.add(sharee);
									Log.e("onResume Add",""+sharees.size());
									tagPager.setAdapter(null);
									pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), tags, sharees);
									tagPager.setAdapter(pagerAdapter);
									if(tagListAdapter != null)
										tagListAdapter.notifyDataSetChanged();
									tagPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
									// pagerAdapter.getFragmentCount() >= getCount()-1 means every tag and sharee
									// fragment already exists. Moving the pager or calling a
									// fragment before that would fetch pages early.
									if(pagerAdapter.getFragmentCount() >= pagerAdapter.getCount()-1)
									{
										// Selects the newest sharee's page and registers its
										// sharee callback.
										tagPager.setCurrentItem(tags.size() + sharees.size() - 1);
										((TagDetailFragment) pagerAdapter.getItem(tags.size() + sharees.size() - 1)).registerShareeCallback();
									}
									pageIndicator.setCount(pageIndicator.getCount() + 1);
									// Stores the added sharee's airpair as the selection, so a
									// later resume reopens its page.
									FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_AIRPAIR", sharee.getAirpair().toString());
									// Gives the new sharee the same state listener the resume loop
									// below gives existing sharees, so its changes refresh the
									// grid and the alert icon.
									sharee.setStateListener(new ShareeTag.StateListener() {
										@Override
										public void onStateChanged() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (tagListAdapter != null)
														tagListAdapter.notifyDataSetChanged();
													updateShareeAlertIcon();
												}
											});
										}
									});
									updateShareeAlertIcon();
								} else {
									if (sharees.contains(sharee)) {
										skipUpdate = false;
										sharee.clearStateListener();
										sharee.setAlerting(false);
										sharees.remove(sharee);
										pagerAdapter.removeShareeFragment(sharee);
										// The adapter is rebuilt after the removal so the new
										// fragment cache matches the shortened list.
										tagPager.setAdapter(null);
										pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), tags, sharees);
										tagPager.setAdapter(pagerAdapter);
										tagPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
										if(tagListAdapter != null)
											tagListAdapter.notifyDataSetChanged();
										tagPager.setCurrentItem(0, false);
										// Stores the airpair of whatever page 0 now shows as the
										// selection.
										FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR",((TagDetailFragment)pagerAdapter.getItem(0)).getAirpair());
										pageIndicator.setCount(pagerAdapter.getCount());
										updateShareeAlertIcon();
										Log.e("onResume","Share remove: "+sharees.size()+" vs "+pagerAdapter.getCount());
									}
								}
							}
						});
					}
				});

				// Posted so it runs after the new adapter has made its pages, which the getFragmentCount() checks
				// below rely on.
				tagPager.post(new Runnable() {
					@Override
					public void run() {
						Log.e("Action",pagerAdapter.getFragmentCount()+" vs "+pagerAdapter.getCount()+ "Tag size: " + tags.size() + "Sharee size:" + sharees.size() + "Aipair:" + FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_AIRPAIR", ""));
						// A notification airpair takes priority over the stored selection. Owned
						// tags are matched on their airpair property and sharees on theirs, and a
						// page is selected only once every tag and sharee page has been created.
						if(pendingAirpair!=null)
						{
							// an owner tag that matches but whose pages are not ready yet also skips the fallback
							boolean matched = false;
							for (int i = 0; i < tags.size() + sharees.size(); i++)
							{
								if (i < tags.size())
								{
									if (tags.get(i).getProperty("airpair").equals(pendingAirpair))
									{
										if (pagerAdapter.getFragmentCount() >= pagerAdapter.getCount() - 1) {
											tagPager.setCurrentItem(i, false);
											((TagDetailFragment) pagerAdapter.getItem(i)).registerOwnerCallback();
											FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_AIRPAIR", tags.get(i).getTagId().toString());
											pendingAirpair = null;
											matched = true;
											break;
										} else {
											matched = true;
										}
									}
								}
								else
								{
									// A sharee match is handled only when the cache is full;
									// otherwise the scan continues and the fallback below applies.
									if (pendingAirpair.equals(sharees.get(i - tags.size()).getProperty("airpair")) && pagerAdapter.getFragmentCount() >= pagerAdapter.getCount() - 1)
									{
										tagPager.setCurrentItem(i, false);
										((TagDetailFragment) pagerAdapter.getItem(i)).registerShareeCallback();
										FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_AIRPAIR", sharees.get(i - tags.size()).getAirpair().toString());
										pendingAirpair = null;
										matched = true;
										break;
									}
								}
							}

							// With no match, the pager goes to page 0 once at least getCount() - 2
							// fragments exist. For example, 1 tag and no sharees give count 2, so
							// the threshold is 0. Page 0 is then refreshed and its airpair stored,
							// or "add" when both lists are empty.
							if (!matched) {
								if (pagerAdapter.getFragmentCount() >= pagerAdapter.getCount() - 1 - 1) {
									tagPager.setCurrentItem(0, false);
								}
								((TagDetailFragment) pagerAdapter.getItem(0)).refreshOnResume();
								if (tags.size() == 0 && sharees.size() == 0) {
									FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_AIRPAIR", "add");
								} else {
									FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_AIRPAIR", ((TagDetailFragment) pagerAdapter.getItem(0)).getAirpair());
								}
							}
						}
						else
						{
							// Set when the stored selection has been applied, so the fallback
							// below runs only when nothing matched or the pages were not ready.
							boolean selected = false;
							// An empty or "add" selection goes to index getCount(), which the pager
							// clamps to the add page.
							if(FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR","").equals("add") || FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR","").equals(""))
							{
								Log.e("Airpair:" ,"Is null");
								if(pagerAdapter.getFragmentCount() >= pagerAdapter.getCount() - 1)
								{
									tagPager.setCurrentItem(pagerAdapter.getCount(), false);
									selected = true;
								}
							}
							else
							{
								// Finds the page whose airpair equals the stored selection. For
								// example, a stored "A2" with owned tags [A1, A2] selects page 1
								// and registers its owner callback.
								int i = 0;
								for(int x = 0;x < tags.size() + sharees.size();x++)
								{
									if(x < tags.size())
									{
										if(tags.get(x).getProperty("airpair").equals(FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR","")) && pagerAdapter.getFragmentCount() >= pagerAdapter.getCount() - 1)
										{
											i = x;
											((TagDetailFragment) pagerAdapter.getItem(i)).registerOwnerCallback();
											FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR",tags.get(i).getTagId());
											tagPager.setCurrentItem(i, false);
											selected = true;
											break;
										}
									}
									else
									{
										// Sharee pages are matched on their airpair, skipping
										// sharees that lack one, and get the sharee callback.
										if(sharees.get(x - tags.size()).getProperty("airpair") != null && sharees.get(x - tags.size()).getProperty("airpair").equals(FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR","")) && pagerAdapter.getFragmentCount() >= pagerAdapter.getCount() - 1 )
										{
											i = x;
											tagPager.setCurrentItem(i, false);
											((TagDetailFragment) pagerAdapter.getItem(i)).registerShareeCallback();
											FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR",sharees.get(i - tags.size()).getProperty("airpair").toString());
											selected = true;
											break;
										}
									}
								}
							}

							// Same fallback as the notification branch: page 0 when nearly all
							// pages exist, then its airpair, or "add" when there are no tags or
							// sharees.
							if(!selected)
							{
								if(pagerAdapter.getFragmentCount() >= pagerAdapter.getCount() - 1 - 1)
								{
									tagPager.setCurrentItem(0, false);
								}
								((TagDetailFragment)pagerAdapter.getItem(0)).refreshOnResume();
								if(tags.size() == 0 && sharees.size() == 0)
								{
									FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR","add");
								}
								else
								{
									FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail()+"_AIRPAIR",((TagDetailFragment)pagerAdapter.getItem(0)).getAirpair());
								}
							}
						}
						pageIndicator.setCount(pagerAdapter.getCount());
					}
				});

				// Each owned tag's change refreshes the grid and re-evaluates the alert icon on
				// the UI thread. The call inside the loop leaves the icon set correctly from the
				// start.
				if(tags != null) {
					for (int i = 0; i < tags.size(); i++) {
						tags.get(i).setChangeListener(new TagModel.ChangeNotifier() {
							@Override
							public void onChange() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (tagListAdapter != null)
											tagListAdapter.notifyDataSetChanged();
										updateTagAlertIcon();
									}
								});
							}
						});
						updateTagAlertIcon();
					}
				}

				// Each sharee's state change does the same for the sharee alert icon.
				if(sharees != null) {
					for (int i = 0; i < sharees.size(); i++) {
						sharees.get(i).setStateListener(new ShareeTag.StateListener() {
							@Override
							public void onStateChanged() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (tagListAdapter != null)
											tagListAdapter.notifyDataSetChanged();
										updateShareeAlertIcon();
									}
								});
							}
						});
						updateShareeAlertIcon();
					}
				}
			}

			// Runs on every resume, so a request whose status is still "requested" shows its
			// dialog again until it is accepted or rejected.
			Query helperRequestsQuery = FoboApplication.instance.getDatabaseHelper().getGroupSearchView().createQuery();
			helperRequestsQuery.setPrefetch(true);
			try {
				for (QueryRow queryRow : helperRequestsQuery.run()) {
					Document doc = queryRow.getDocument();
					if(doc != null) {
						// Only requests whose helper is the signed-in email and whose status is
						// "requested" produce a dialog.
						if(doc.getProperty("helper") != null && doc.getProperty("helper").toString().equals(FoboApplication.instance.getAuthHelper().getEmail())) {
							if(doc.getProperty("status") != null && doc.getProperty("status").equals("requested"))
							{
								// The helper document is created or opened by id. Both buttons
								// read its master search to decide what to do.
								final GroupSearchHelper helper = GroupSearchHelper.getOrCreateHelper(doc.getId());
								// The message greets the user by name, includes the tag name in
								// the request text, and ends with the helpee's name.
								DialogManager.showGroupSearchRequestDialog(FoboMainActivity.this, getString(R.string.dialog_button_accept), getString(R.string.text_rejected),
										getString(R.string.label_text_dear) + " " + FoboApplication.instance.getAuthHelper().getDatabase().getProperty("name") + ", \n" +
												String.format(getString(R.string.notification_groupsearch_request_message), doc.getProperty("tagName")) +
												"\n" + getString(R.string.text_from) + doc.getProperty("helpeeName"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// A missing master, or one whose status is "found" or
										// "cancelled", shows a warning, and confirming that
										// warning deletes the helper's leaf revisions. Otherwise
										// the helper is saved as "accepted" and the map opens.
										GroupSearchMaster search = helper.getMaster();
										if(search != null) {
											if(search.getProperty("status") != null && (search.getProperty("status").equals("found") || search.getProperty("status").equals("cancelled"))) {
												DialogManager.showWarningDialog(FoboMainActivity.this, getString(R.string.dialog_title_warning), String.format(getString(R.string.message_cancel), helper.getProperty("tagName")), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														helper.deleteLeafRevisions();
													}
												});
											}
											else {
												try {
													helper.setProperty("status", "accepted");
													helper.save();
												} catch (CouchbaseLiteException e) {
													e.printStackTrace();
												} catch (IOException e) {
													e.printStackTrace();
												}

												// Opens the map in group-search mode for the
												// requested device, with the last known position
												// read from the request document.
												Intent intent = new Intent(FoboMainActivity.this, MapActivity.class);
												Bundle bundle = new Bundle(1);
												bundle.putBoolean("isGroupSearch", true);
												bundle.putString("bda", doc.getProperty("bda").toString());
												// "bridge" device types pass "bridge"; every other
												// type passes "max".
												bundle.putString("type", doc.getProperty("deviceType").equals("bridge") ? "bridge" : "max");
												bundle.putString("airpair", doc.getProperty("airpair").toString());
												bundle.putBoolean("isShareeTag",false);
												bundle.putString("gsHelper",doc.getProperty("helper").toString());
												bundle.putString("preClick","RemindMe");
												try {
													// Each value is parsed with the US format, turned to
													// text and then to a BigDecimal before conversion. A
													// missing value gives 0, or, for lastDisconnect, the
													// current time in seconds. A ParseException skips
													// the remaining values but the map still opens.
													bundle.putDouble("lastLat",doc.getProperty("lastLat") != null? new BigDecimal(numberFormat.parse(doc.getProperty("lastLat").toString()).toString()).doubleValue():0);
													bundle.putDouble("lastLng",doc.getProperty("lastLng") != null? new BigDecimal(numberFormat.parse(doc.getProperty("lastLng").toString()).toString()).doubleValue():0);
													bundle.putDouble("lastDisconnect",doc.getProperty("lastDisconnected") != null? new BigDecimal(numberFormat.parse(doc.getProperty("lastDisconnected").toString()).toString()).longValue():System.currentTimeMillis()/1000);
													bundle.putFloat("lastAccuracy",doc.getProperty("lastAccuracy") != null? new BigDecimal(numberFormat.parse(doc.getProperty("lastAccuracy").toString()).toString()).floatValue():0);
												} catch (ParseException e) {
													e.printStackTrace();
												}
												intent.putExtras(bundle);
												startActivity(intent);
											}
										} else {
											DialogManager.showWarningDialog(FoboMainActivity.this, getString(R.string.dialog_title_warning), String.format(getString(R.string.message_cancel), helper.getProperty("tagName")), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													helper.deleteLeafRevisions();
												}
											});
										}
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Rejecting runs the same master checks as accepting, but
										// saves the helper as "rejected" and opens nothing.
										GroupSearchMaster search = helper.getMaster();
										if(search != null) {
											if(search.getProperty("status") != null && (search.getProperty("status").equals("found") || search.getProperty("status").equals("cancelled"))) {
												DialogManager.showWarningDialog(FoboMainActivity.this, getString(R.string.dialog_title_warning), String.format(getString(R.string.message_cancel), helper.getProperty("tagName")), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														helper.deleteLeafRevisions();
													}
												});
											} else{
												try {
													helper.setProperty("status", "rejected");
													helper.save();
												} catch (CouchbaseLiteException e) {
													e.printStackTrace();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										} else {
											DialogManager.showWarningDialog(FoboMainActivity.this, getString(R.string.dialog_title_warning), String.format(getString(R.string.message_cancel), helper.getProperty("tagName")), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													helper.deleteLeafRevisions();
												}
											});
										}
									}
								});
							}
						}
					}
				}
			} catch (CouchbaseLiteException e) {
				e.printStackTrace();
			}
		}
		else{
			// No signed-in user on resume also sends the user to login and closes this screen.
			openActivity(LoginActivity.class);
			finish();
		}
	}
}
