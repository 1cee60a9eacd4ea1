/*
 * Backs a two-level expandable list with three fixed sections, tags, groups and friends, in which
 * each row carries a checkbox for picking recipients. Each section keeps a shown list and a
 * snapshot; the Filter narrows the shown lists from the snapshots, and every view method maps a
 * section position onto the Type enum by ordinal. Checkbox listeners record picks by id or account
 * name in three selection lists, which survive filtering and view recycling because getChildView
 * rebuilds each row's check state from those lists. Checking a tag also checks the groups and
 * contacts it holds, and friend changes are reported to an optional listener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.db.data.TagContactBean;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.holder.ContactSectionHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ExpandableMemberListAdapter extends BaseExpandableListAdapter implements Filterable {

	private static final String TAG = "ExpandableMemberListAdapter";
	private static final String PARAM_CONTACT = "PARAM_CONTACT";
	private static final String PARAM_GROUP_INFO = "PARAM_GROUP_INFO";
	private static final String PARAM_TAG_INFO = "PARAM_TAG_INFO";

	/**
	 * Order matters: section positions index Type.values(), so TAG is section 0, GROUP 1 and
	 * FRIEND 2, matching the order of titles in sectionList.
	 */
	public enum Type {
		TAG,
		GROUP,
		FRIEND,
	}
	/**
	 * Passed as a string to ImageCache.getBitmap alongside each thumbnail path.
	 */
	private static final int thumbSize = 36;

	/**
	 * Receives friend picks made by tapping a contact row; picks made by tag cascade only produce
	 * onMemberListChange.
	 */
	public interface OnMemberListChangeListener
	{
		void onMemberAdd(Contact newAddedMember);
		void onMemberRemove(Contact removedMember);
		void onMemberListChange();
	}

	/**
	 * The shown lists (tagBeanList, groupInfoList, friendList) are what the view methods read and
	 * what publishResults rewrites; the ori* lists are the snapshots that performFiltering
	 * searches.
	 */
	private ArrayList<TagBean> tagBeanList;
	private ArrayList<TagBean> oriTagBeanList;
	private ArrayList<GroupInfo> groupInfoList;
	private ArrayList<GroupInfo> oriGroupInfoList;
	private ArrayList<Contact> oriFriendList;

	private ArrayList<Contact> friendList;
	private LayoutInflater inflater;
	private Context context;
	private String account;
	private String[] sectionList;
	/**
	 * Selections are matched against rows by account name for contacts, by id for groups and by
	 * tag id for tags, so a pick stays checked after the shown lists are rebuilt.
	 */
	private ArrayList<Contact> selectList;
	private ArrayList<GroupInfo> selectGroupList;
	private ArrayList<TagBean> selectTagList;
	private OnMemberListChangeListener listener;

	public ExpandableMemberListAdapter(ArrayList<TagBean> _tagBeanList, ArrayList<GroupInfo> _groupInfoList, ArrayList<Contact> _friendList, Context _context, String _account) {
		// Must be assigned before handleFriendList, which compares every contact's account name
		// against it.
		account = _account;
		handleFriendList(_friendList);
		inflater = LayoutInflater.from(_context);

		tagBeanList = _tagBeanList;
		oriTagBeanList = new ArrayList<>(_tagBeanList);

		groupInfoList = _groupInfoList;
		oriGroupInfoList = new ArrayList<>(_groupInfoList);
		context = _context;
		selectList = new ArrayList<>();
		selectGroupList = new ArrayList<>();
		selectTagList = new ArrayList<>();
		// Index 0 to 2 follow the Type order; each string is later used as a format pattern for
		// its section's count.
		sectionList = new String[] {
				_context.getString(R.string.item_tags_title),
				_context.getString(R.string.item_groups),
				_context.getString(R.string.item_contacts),
		};
	}

	/**
	 * Keeps only contacts that are not the signed-in account, are friends and are not blocked,
	 * then snapshots that result as the unfiltered friend list.
	 */
	private void handleFriendList(ArrayList<Contact> _oriFriendList)
	{
		friendList = new ArrayList<>();
		for (Contact contact: _oriFriendList)
		{
			if (!contact.getAccountName().equals(account) && contact.isFriend() && !contact.getBlock())
				friendList.add(contact);
		}
		oriFriendList = new ArrayList<>(friendList);
	}

	/**
	 * Replaces all three data sets and their snapshots but leaves the selection lists untouched,
	 * so earlier picks still show as checked when their ids reappear.
	 */
	public void setDataList(ArrayList<TagBean> _tagBeanList, ArrayList<GroupInfo> _groupInfoList, ArrayList<Contact> _friendList)
	{
		tagBeanList = _tagBeanList;
		oriTagBeanList = new ArrayList<>(_tagBeanList);
		groupInfoList = _groupInfoList;
		oriGroupInfoList = new ArrayList<>(_groupInfoList);
		handleFriendList(_friendList);
		this.notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		friendList = (ArrayList<Contact>) oriFriendList.clone();
		groupInfoList = (ArrayList<GroupInfo>) oriGroupInfoList.clone();
		tagBeanList = (ArrayList<TagBean>) tagBeanList.clone();
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults filterResults) {

				// Each shown list is cleared and refilled in place rather than reassigned, keeping
				// the list objects the view methods and checkbox listeners read.
				friendList.clear();
				HashMap<String, ArrayList> resultMap = (HashMap<String, ArrayList>) filterResults.values;
				ArrayList<Contact> contactInfoArrayList = resultMap.get(PARAM_CONTACT);
				for (Contact c : contactInfoArrayList) {
					friendList.add(c);
				}

				groupInfoList.clear();
				ArrayList<GroupInfo> groupInfoArrayList = resultMap.get(PARAM_GROUP_INFO);
				for (GroupInfo g : groupInfoArrayList) {
					groupInfoList.add(g);
				}

				tagBeanList.clear();
				ArrayList<TagBean> tagBeanArrayList = resultMap.get(PARAM_TAG_INFO);
				for (TagBean t : tagBeanArrayList) {
					tagBeanList.add(t);
				}

				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				// Initiate our results object
				FilterResults results = new FilterResults();

				// If the constraint (search string/pattern) is null
				// or its length is 0, i.e., its empty then
				// we just set the `values` property to the
				// original lists which contain all of them
				if (constraint != null && constraint.toString().length() > 0) {
					// Matching is a case-insensitive substring test; for example "ann" matches a
					// contact shown as "Joanna".
					String constraintString = constraint.toString().toLowerCase();

					ArrayList<Contact> filterList = new ArrayList<>();
					for (Contact c : oriFriendList) {
						System.out.println("search:" + c.getNameForDisplay() + " x " + constraint.toString());
						// The display name and the search text are both lowercased before the
						// match.
						if (c.getNameForDisplay().toLowerCase().contains(constraintString)) {
							filterList.add(c);
						}
					}

					ArrayList<GroupInfo> filterGroupInfoList = new ArrayList<>();
					for (GroupInfo g : oriGroupInfoList) {
						System.out.println("search:" + g.getGroupName() + " x " + constraint.toString());
						// Group names may be JSON with a "title" field; the title is matched when
						// parsing works, and any exception (plain text, missing title) falls back
						// to matching the raw name.
						JsonObject jsonObj = null;
						try {
							JsonParser jsonParser = new JsonParser();
							jsonObj = (JsonObject)jsonParser.parse(g.getGroupName()).getAsJsonObject();
							if (jsonObj.get("title").getAsString().toLowerCase().contains(constraintString)) {
								filterGroupInfoList.add(g);
							}
						} catch (Exception ex) {
							if (g.getGroupName().toLowerCase().contains(constraintString)) {
								filterGroupInfoList.add(g);
							}
						}
					}

					// Tags are not searched; the tag section stays empty while filtering
					ArrayList<TagBean> filterTagInfoList = new ArrayList<>();

					HashMap<String, ArrayList> map = new HashMap<>();

					// Set the filtered data as the value for this key
					map.put(PARAM_TAG_INFO, filterTagInfoList);
					map.put(PARAM_CONTACT, filterList);
					map.put(PARAM_GROUP_INFO, filterGroupInfoList);

					results.values = map;
					// Finally, we set the `count` property which
					// holds the count of the data to the count of the
					// filtered values
					results.count = filterTagInfoList.size() + filterList.size() + filterGroupInfoList.size();
				} else {
					// An empty or null query restores the full snapshots, including the tags,
					// which a non-empty query always leaves empty.
					HashMap<String, ArrayList> map = new HashMap<>();

					// Set the original data as the value for this key
					map.put(PARAM_TAG_INFO, oriTagBeanList);
					map.put(PARAM_CONTACT, oriFriendList);
					map.put(PARAM_GROUP_INFO, oriGroupInfoList);

					results.values = map;
					// Finally, we set the `count` property to the
					// count of the original values
					results.count = oriTagBeanList.size() + oriFriendList.size() + oriGroupInfoList.size();
				}

				return results;
			}

		};
	}

	@Override
	public int getGroupCount() {
		// Always three sections, even when some are empty; getGroupView hides empty ones.
		return sectionList.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A section position outside 0 to 2 would throw here, since it indexes Type.values()
		// directly.
		Type type = Type.values()[groupPosition];
		if (type == Type.TAG)
		{
			return tagBeanList.size();
		}
		else if (type == Type.GROUP)
		{
			return groupInfoList.size();
		}
		else if (type == Type.FRIEND)
		{
			return friendList.size();
		}

		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return sectionList[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Type type = Type.values()[groupPosition];
		if (type == Type.TAG)
		{
			return tagBeanList.get(childPosition);
		}
		else if (type == Type.GROUP)
			return groupInfoList.get(childPosition);
		else if (type == Type.FRIEND)
			return friendList.get(childPosition);

		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Type type = Type.values()[groupPosition];
		if (type == Type.TAG)
		{
			// Ids come from the row's own data, but hasStableIds reports false, so the list does
			// not rely on them across data changes.
			return tagBeanList.get(childPosition).getTagId();
		}
		else if (type == Type.GROUP) {
			return groupInfoList.get(childPosition).getId();
		} else if (type == Type.FRIEND) {
			return friendList.get(childPosition).getId();
		}

		return -1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
							 ViewGroup parent) {

		Type type = Type.values()[groupPosition];
		// An empty section gets a bare FrameLayout so no header is drawn for it.
		if ((type == Type.TAG && tagBeanList.size() == 0) ||
				(type == Type.GROUP && groupInfoList.size() == 0) ||
				(type == Type.FRIEND && friendList.size() == 0))
			return new FrameLayout(context);

		ContactSectionHolder holder = null;
		View convertViewToUse = convertView;

		// A recycled FrameLayout is one of those empty placeholders and holds no
		// ContactSectionHolder, so a real header is inflated instead of reading its tag.
		if((convertView == null) || (convertView instanceof FrameLayout)) {

			holder = new ContactSectionHolder();

			convertViewToUse = inflater.inflate(R.layout.item_section2, parent, false);
			holder.textSection = convertViewToUse.findViewById(R.id.textSection);
			holder.status = convertViewToUse.findViewById(R.id.status);

		} else {
			holder = (ContactSectionHolder) convertView.getTag();
		}

		int count = 0;
		Type enumType = Type.values()[groupPosition];
		switch (enumType)
		{
			case TAG:
				count = tagBeanList.size();
				break;
			case GROUP:
				count = groupInfoList.size();
				break;
			case FRIEND:
				count = friendList.size();
				break;
		}
		// The title string serves as the format pattern: were it "Groups (%d)" with 4 groups
		// shown, the header would read "Groups (4)".
		holder.textSection.setText(String.format(sectionList[groupPosition], count));

		if (isExpanded) {
			holder.status.setImageResource(R.drawable.ic_expand_arrow_up);
		} else {
			holder.status.setImageResource(R.drawable.ic_expand_arrow_down);
		}


		// Store the holder with the view.
		convertViewToUse.setTag(holder);

		return convertViewToUse;


	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
							 View convertView, ViewGroup parent) {

		Type type = Type.values()[groupPosition];
		ContactHolder holder = null;
		// A recycled view whose tag is not a ContactHolder cannot be reused as a member row, so it
		// is dropped and a fresh row inflated.
		if (convertView != null && !(convertView.getTag() instanceof ContactHolder)) {
			convertView = null;
		}

		if (convertView!=null)
		{
			holder = (ContactHolder) convertView.getTag();
		}
		else {
			final View view= LayoutInflater.from(context).inflate(R.layout.item_tag_member, parent, false);
			view.findViewById(R.id.checkboxFrame).setVisibility(View.VISIBLE);

			holder = new ContactHolder();
			holder.textDisplayName = view.findViewById(R.id.textContact);
			holder.mainFrame = view.findViewById(R.id.mainFrame);
			holder.checkBox = view.findViewById(R.id.checkBox);
			holder.imgMemberThumb = view.findViewById(R.id.imgMemberThumb);
			holder.imgGroupIcon = view.findViewById(R.id.imgGroupIcon);
			holder.textStatus = view.findViewById(R.id.textStatus);
			convertView = view;
		}

		// The check state is rebuilt from the selection lists on every bind, because the recycled
		// checkbox still shows whatever the row it last served had.
		boolean checkStatus = false;
		if (type == Type.TAG) {
			for (int i=0;i<selectTagList.size();i++)
			{
				if (selectTagList.get(i).getTagId() == tagBeanList.get(childPosition).getTagId())
				{
					checkStatus = true;
					break;
				}
			}
		}
		else if (type == Type.GROUP) {
			for (int i=0;i<selectGroupList.size();i++)
			{
				if (selectGroupList.get(i).getId().equals(groupInfoList.get(childPosition).getId()))
				{
					checkStatus = true;
					break;
				}
			}
		} else if (type == Type.FRIEND) {
			for (int i = 0; i < selectList.size(); i++) {
				if (selectList.get(i).getAccountName().equals(friendList.get(childPosition).getAccountName())) {
					checkStatus = true;
					break;
				}
			}
		}
		// The old listener is removed before setChecked, otherwise restoring the state would fire
		// the previous row's listener and add or remove the wrong item.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(checkStatus);
		// Tapping anywhere on the row toggles the checkbox, which in turn fires the listener
		// attached just below.
		convertView.findViewById(R.id.mainFrame).setOnClickListener(view -> {
			CheckBox checkBox = view.findViewById(R.id.checkBox);
			checkBox.toggle();
		});

		setCheckBoxListener(holder, type, childPosition);

		// Each branch resets the holder fields of the other two kinds, so a holder reused across
		// sections never keeps a stale tag, group or contact.
		if (type == Type.TAG) {
			StringBuffer tagMemberStr = new StringBuffer();
			holder.tagBean = (TagBean) tagBeanList.get(childPosition);
			for (TagContactBean t : holder.tagBean.getTagMembers()) {
				tagMemberStr.append(t.getUserName());
				tagMemberStr.append(',');
			}
			if (tagMemberStr.length() > 0) {
				// Drops the trailing separator: members "amy" and "bo" give "amy,bo", and a tag
				// with no members gives an empty subtitle.
				tagMemberStr.deleteCharAt(tagMemberStr.length() - 1);
			}
			holder.textStatus.setVisibility(View.VISIBLE);
			holder.textStatus.setText(tagMemberStr.toString());
			holder.group = null;
			holder.contact = null;
			holder.mainFrame.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
			holder.textDisplayName.setText(holder.tagBean.getTagName());
			holder.imgMemberThumb.setImageResource(R.drawable.ic_tag);
			holder.imgGroupIcon.setVisibility(View.GONE);
		} else if (type == Type.GROUP) {
			holder.textStatus.setVisibility(View.GONE);
			holder.contact = null;
			holder.tagBean = null;
			holder.group = (GroupInfo) groupInfoList.get(childPosition);
			int groupMemberCount = holder.group.getMemberList().isEmpty() ? 0 : holder.group.getMemberCount();
			try {
				JsonObject jsonObj = null;
				JsonParser jsonParser = new JsonParser();
				jsonObj = (JsonObject)jsonParser.parse(holder.group.getGroupName()).getAsJsonObject();
				// Shown as "title (n)", where n is this group's member count, 0 when its member list is empty.
				holder.textDisplayName.setText(jsonObj.get("title").getAsString() + " (" + String.valueOf(groupMemberCount) + ")");
			} catch (Exception ex) {
				holder.textDisplayName.setText(holder.group.getGroupName() + " (" + String.valueOf(groupMemberCount) + ")");
			}
			setGroupThumbView(holder, holder.group);
			holder.imgGroupIcon.setVisibility(View.VISIBLE);
			holder.mainFrame.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
		} else if (type == Type.FRIEND) {
			holder.textStatus.setVisibility(View.GONE);
			holder.group = null;
			holder.tagBean = null;
			holder.mainFrame.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
			holder.contact = (Contact) friendList.get(childPosition);
			holder.textDisplayName.setText(holder.contact.getNameForDisplay());
			setThumbView(holder, holder.contact);
			holder.imgGroupIcon.setVisibility(View.GONE);
		}

		convertView.setTag(holder);

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Prefers the cached small thumbnail stored on disk for this group when the group has a photo
	 * key and the file exists; otherwise, or when the cache returns null, it shows the picture
	 * ImageCache builds from the group's id and title.
	 */
	private void setGroupThumbView(ContactHolder holder, GroupInfo g)
	{
		if (holder.group.getPhotoKey() != null && !holder.group.getPhotoKey().isEmpty() &&
				checkPhotoExists(PictureUtil.getGroupThumbPath(context, String.valueOf(holder.group.getId()), "s", account)))
		{
			Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(context, String.valueOf(holder.group.getId()), "s", account), String.valueOf(thumbSize));
			if (bitmap != null)
				holder.imgMemberThumb.setImageBitmap(bitmap);
			else
			{
				Bitmap g_bitmap = ImageCache.getInstance().getGroupPhoto(holder.group.getId(), holder.group.getTitle());
				holder.imgMemberThumb.setImageBitmap(g_bitmap);
			}
		} else {
			Bitmap g_bitmap = ImageCache.getInstance().getGroupPhoto(holder.group.getId(), holder.group.getTitle());
			holder.imgMemberThumb.setImageBitmap(g_bitmap);
		}
	}

	/**
	 * Bot accounts get the default avatar at once and then a Glide load from remote storage by
	 * photo key; other contacts follow the same disk-thumbnail-then-generated-picture order as
	 * groups, keyed by account name.
	 */
	private void setThumbView(ContactHolder holder, Contact contact)
	{
		// Cancels any Glide load still pending for this recycled image view, so a late load cannot
		// overwrite the picture set for the new row.
		GlideApp.with(context).clear(holder.imgMemberThumb);
		if (holder.contact.isBotAccount())
		{
			holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
			if (holder.contact.getPhotoKey() != null && holder.contact.getPhotoKey().length() > 0) {
				GlideApp.with(context)
						.load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + holder.contact.getPhotoKey())
						.error(Tools.getResourceId(context, R.attr.drawable_avatar_offcial))
						.transform(new GlideRoundTransform(4))
						.into(holder.imgMemberThumb);
			}
		}
		else
		{
			if (holder.contact != null && holder.contact.getPhotoKey() != null && !holder.contact.getPhotoKey().isEmpty() &&
					PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account)))
			{
				Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account), String.valueOf(thumbSize));
				if (bitmap != null)
					holder.imgMemberThumb.setImageBitmap(bitmap);
				else
				{
					final Bitmap contact_bitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
					holder.imgMemberThumb.setImageBitmap(contact_bitmap);
				}
			}
			else
			{
				final Bitmap contact_bitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
				holder.imgMemberThumb.setImageBitmap(contact_bitmap);
			}
		}
	}

	/**
	 * The listener captures the section type and child position at bind time and reads the shown
	 * lists at that position when it fires, so it must be rebound on every getChildView.
	 */
	private void setCheckBoxListener(ContactHolder holder, Type type, int childPosition)
	{
		holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(type == Type.TAG) {
				// Adds the tag to the selection only when checked and not yet present, and removes
				// its single matching entry only when unchecked and present; that way a repeated
				// event never creates duplicates.
				boolean exsit = false;
				for (int j=0;j<selectTagList.size();j++)
				{
					if(selectTagList.get(j).getTagId() == tagBeanList.get(childPosition).getTagId()) {
						exsit = true;
						break;
					}
				}

				if(exsit)
				{
					if(!isChecked) {
						Iterator it2 = selectTagList.iterator();
						while (it2.hasNext()) {
							TagBean g = (TagBean) it2.next();
							if (g.getTagId() == tagBeanList.get(childPosition).getTagId()) {
								it2.remove();
								break;
							}
						}
					}
				}
				else
				{
					if (isChecked)
						selectTagList.add(tagBeanList.get(childPosition));
				}
				// Apply the tag's check state to every group (type 2) and user (type 1) in it
				for (TagContactBean tc : tagBeanList.get(childPosition).getTagMembers())
				{
					if (tc.getContactType() == 2) {
						exsit = false;
						for (int x=0;x<selectGroupList.size();x++)
						{
							if(selectGroupList.get(x).getId().longValue() == tc.getUserId()) {
								exsit = true;
								break;
							}
						}

						if(exsit)
						{
							if(!isChecked) {
								Iterator groupInfoIt = selectGroupList.iterator();
								while (groupInfoIt.hasNext()) {
									GroupInfo groupInfo = (GroupInfo) groupInfoIt.next();
									if (groupInfo.getId().longValue() == tc.getUserId()) {
										groupInfoIt.remove();
										break;
									}
								}
							}
						}
						else
						{
							if (isChecked) {
								for (GroupInfo g1 : groupInfoList) {
									if (g1.getId().longValue() == tc.getUserId()) {
										selectGroupList.add(g1);
										break;
									}
								}
							}
						}
					} else if (tc.getContactType() == 1) {
						exsit = false;
						for (int x=0;x<selectList.size();x++)
						{
							if(selectList.get(x).getAccountName().equals(tc.getUserName())) {
								exsit = true;
								break;
							}
						}

						if(exsit)
						{
							if(!isChecked) {
								Iterator contactIt = selectList.iterator();
								while (contactIt.hasNext()) {
									Contact c = (Contact) contactIt.next();
									if (c.getAccountName().equals(tc.getUserName())) {
										contactIt.remove();
										break;
									}
								}
							}
						}
						else
						{
							if (isChecked) {
								// This loop does not stop at the first match, so every shown
								// contact with that account name is added.
								for (Contact c : friendList) {
									if (c.getAccountName().equals(tc.getUserName())) {
										selectList.add(c);
									}
								}
							}
						}
					}
				}
				// The cascade may change the check state of rows in other sections, so the whole
				// list is redrawn.
				this.notifyDataSetChanged();
			}
			else if(type == Type.GROUP)
			{
				boolean exsit = false;
				for (int j=0;j<selectGroupList.size();j++)
				{
					if(selectGroupList.get(j).getId().equals(groupInfoList.get(childPosition).getId())) {
						exsit = true;
						break;
					}
				}

				if(exsit)
				{
					if(!isChecked) {
						Iterator it2 = selectGroupList.iterator();
						while (it2.hasNext()) {
							GroupInfo g = (GroupInfo) it2.next();
							if (g.getId().equals(groupInfoList.get(childPosition).getId())) {
								it2.remove();
								break;
							}
						}
					}
				}
				else
				{
					if (isChecked)
						selectGroupList.add(groupInfoList.get(childPosition));
				}
			}
			else if(type == Type.FRIEND)
			{
				boolean exsit = false;
				for (int j=0;j<selectList.size();j++)
				{
					if(selectList.get(j).getAccountName().equals(friendList.get(childPosition).getAccountName())) {
						exsit = true;
						break;
					}
				}

				if(exsit)
				{
					if(!isChecked) {
						// Removing a friend reports the removed entry from the selection list to
						// the listener, then stops after that one.
						Iterator it2 = selectList.iterator();
						while (it2.hasNext()) {
							Contact c = (Contact) it2.next();
							if (c.getAccountName().equals(friendList.get(childPosition).getAccountName())) {
								it2.remove();
								if (listener != null)
									listener.onMemberRemove(c);
								break;
							}
						}
					}
				}
				else
				{
					if (isChecked)
					{
						selectList.add(friendList.get(childPosition));
						if (listener != null)
							listener.onMemberAdd(friendList.get(childPosition));
					}

				}

			}
			// Fires after any toggle in any section, including tag cascades that changed no friend
			// directly.
			if (listener != null)
				listener.onMemberListChange();
		});

	}

	public void setCheckedMemberList(ArrayList<Contact> selectList)
	{
		// Keeps the caller's list object itself, so later picks made in the list also change the
		// caller's list.
		this.selectList = selectList;
		this.notifyDataSetChanged();
	}
	/**
	 * Returns the live selection list rather than a copy; changes made through it show up on the
	 * next redraw.
	 */
	public ArrayList<Contact> getCheckedMemeberList()
	{
		return selectList;
	}

	public void setCheckedGroupList(ArrayList<GroupInfo> selectGroupList)
	{
		this.selectGroupList = selectGroupList;
		this.notifyDataSetChanged();
	}
	public ArrayList<GroupInfo> getCheckedGroupList()
	{
		return selectGroupList;
	}

	public void setOnMemberChangListener(OnMemberListChangeListener l)
	{
		listener = l;
	}

	/**
	 * Checks only that the file exists locally; it does not check whether it can be read or
	 * decoded.
	 */
	private boolean checkPhotoExists(String filePath) {
		File sdcardFile = new File(filePath);
		if (sdcardFile.exists())
			return true;

		return false;
	}
}
