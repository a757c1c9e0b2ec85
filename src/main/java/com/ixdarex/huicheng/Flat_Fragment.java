/*
 * Shows the stored doors as an expandable list grouped by cell name. Each group holds one grid of
 * door icons, and tapping a door sends an encrypted TCP open request. queryNativeDB reads door
 * rows whose onLine is 0 or 1 from the Doors provider into doorInfoList, ordered by online value,
 * then image type, then newest lastvisit. initializeData turns those rows into DoorInfo lists
 * keyed by cell name in map_list_doorInfo, which the adapter and its grids read directly. On each
 * resume queryStatuOfDoors rereads the onLine column and passes changes to refreshDoorStatus,
 * which moves a door through insert2List so the ordering holds. newInstance must supply the
 * context before onCreateView, and onCreateView must build the adapter before onResume uses it.
 */
package com.ixdarex.huicheng;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huicheng.bean.DoorInfo;
import com.huicheng.my_widget.MyGridView;
import com.huicheng.provider.DBHelper;
import com.huicheng.provider.Doors;
import com.huicheng.utils.AppUtils;
import com.huicheng.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Flat_Fragment extends Fragment {

	public static final String TAG = "Flat_Fragment";
	public String ip;
	public int port;
	public String phoneNum;
	ExpandableListView expandableListView;
	/**
	 * Flat rows from queryNativeDB, one map per door keyed by column name; queryStatuOfDoors later
	 * updates their "onLine" entries in place.
	 */
	List<Map<String, Object>> doorInfoList;
	/**
	 * Cell name to that cell's doors in display order; rebuilt by initializeData, mutated in place
	 * by refreshDoorStatus, and read directly by the adapter and each grid.
	 */
	Map<String, List<DoorInfo>> map_list_doorInfo;
	MyBaseExpandableListAdapter expandableListAdapter;
	/**
	 * Shared by both query methods; each opens it and closes it before returning.
	 */
	Cursor cursor;
	private Context mContext;
	private Handler myHandler;

	/**
	 * The fields are assigned directly on the new instance, so onCreateView depends on this
	 * factory having set mContext.
	 */
	public static Flat_Fragment newInstance(Context context, Handler mHandler,
			String IP, int mPort) {
		Flat_Fragment fragment = new Flat_Fragment();
		fragment.mContext = context;
		fragment.myHandler = mHandler;
		fragment.ip = IP;
		fragment.port = mPort;
		return fragment;
	}

	/**
	 * Expects lst ordered with onLine 0 doors first, then onLine 1 doors, and inserts dInfo at its
	 * place. A 0 door goes before the first 1 door, or earlier before a 0 door with a higher image
	 * type, or before one with the same type and an equal or older lastvisit. Example:
	 * [A(0,type0,t5), B(0,type1,t3), C(1)] plus D(0,type1,t4) skips A, matches B because 3 <= 4,
	 * and gives [A, D, B, C]. A door with a nonzero online value goes in front of the first 1
	 * door.
	 */
	public void insert2List(List<DoorInfo> lst, DoorInfo dInfo) {
		// 保持在线的门在离线的门前面显示
		boolean bIsSearchOnline = true;
		int ori_num = lst.size();
		for (int i = 0; i < ori_num; i++) {
			DoorInfo d = lst.get(i);
			// 先查找在线的，离线的一次性插入
			if (d.getOnline() == 1) {
				// Set when the scan reaches the first 1 door, i.e. the index where the 0 block
				// ends and the 1 block begins.
				bIsSearchOnline = false;
			}
			if (dInfo.getOnline() == 0) {
				if (bIsSearchOnline == false) {// 0 插在1前面
					lst.add(i, dInfo);
					break;
				} else {

					// 非0类型的把新的0类型的插入到该0类型的前面
					if (d.getDoorImageType() > dInfo.getDoorImageType()) {
						lst.add(i, dInfo);
						break;
					} else if (d.getDoorImageType() >= dInfo.getDoorImageType()) {
						// 同为0类型的，访问时间新的插入在前面
						if (d.getLastVisit() <= dInfo.getLastVisit()){
							lst.add(i, dInfo);
							break;
						}
					}
				}
			} else {
				// Only a door whose online value is exactly 1 ends the 0 block; any other value
				// keeps the scan going until the list end.
				if (bIsSearchOnline == false) {
					lst.add(i, dInfo);
					break;
				}
			}
		}
		
		// 如果一个都没插入，就一定在队尾了
		if (lst.size() == ori_num){
			// Reached when the list is empty, or when no earlier slot matched.
			lst.add(dInfo);
		}
		
	}

	/**
	 * cellname selects the group and doorid must equal the stored zero-padded deviceId byte for
	 * byte. isOpened is always stored. An online change removes and reinserts the door so the
	 * 0-before-1 order stays true, while an unchanged value leaves it where it is.
	 */
	public void refreshDoorStatus(String cellname, byte[] doorid, int online,
			int isOpened) {
		// 门状态变化刷新

		if (cellname == null || expandableListAdapter == null
				|| map_list_doorInfo == null) {
			// Returns quietly if the view or the grouped data has not been built yet, i.e. before
			// onCreateView.
			return;
		}
		
		for (int j = 0; j < map_list_doorInfo.size(); j++) {
			List<DoorInfo> dlst = map_list_doorInfo.get(cellname);
			if (dlst != null) {
				for (int i = 0; i < dlst.size(); i++) {
					DoorInfo dinfo = dlst.get(i);
					byte[] did = dinfo.getDeviceId();

					if (Arrays.equals(did, doorid)) {
						dinfo.setOpened(isOpened);
						if (online != dinfo.getOnline()) {
							dinfo.setOnline(online);
							// The door must be removed before insert2List scans, or it would be
							// compared against itself and appear twice.
							dlst.remove(i);
							insert2List(dlst, dinfo);
						} else {
							dlst.set(i, dinfo);
						}
						map_list_doorInfo.put(cellname, dlst);
						// Stops at the first matching device id in the cell.
						break;
					}
				}
			}
		}
		// The grids share these DoorInfo lists, so one notify redraws the moved and reopened
		// icons.
		expandableListAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Recreated each time the view is built, so a recreated view starts from a fresh read
		// rather than appending to old rows.
		doorInfoList = new ArrayList<Map<String, Object>>();
		queryNativeDB();

		// Falls back to a single space when no number is stored; Long.valueOf then throws in
		// sendInstruct2OpenDoor, and the click handler reports it with a toast.
		phoneNum = (String) AppUtils.getValue(mContext, "phoneNum", " ");
		Log.e(TAG, "phoneNum : " + phoneNum);
		Log.e(TAG, "Fragment : onCreateView");
		View view = inflater.inflate(R.layout.flat_lay_fragment, container,
				false);
		expandableListView = (ExpandableListView) view
				.findViewById(R.id.expandableListView);
		// Must follow queryNativeDB, since it groups the rows that call just filled, and precede
		// the adapter, which receives the resulting map.
		initializeData(doorInfoList);

		expandableListAdapter = new MyBaseExpandableListAdapter(mContext,
				myHandler, ip, port, phoneNum, map_list_doorInfo);

		expandableListView.setAdapter(expandableListAdapter);
		expandableListView.expandGroup(0);

		expandableListView.setGroupIndicator(null);

		// Expands every cell so each door grid is visible from the start.
		int groupCount = expandableListAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			expandableListView.expandGroup(i);
		}

		expandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View clickedView, int groupPosition, long groupId) {
						int groupCount = expandableListAdapter.getGroupCount();
						for (int i = 0; i < groupCount; i++) {
							expandableListView.expandGroup(i);
						}
						// Returning true consumes the click, and re-expanding all groups keeps
						// every cell open, so groups cannot be collapsed.
						return true;
					}
				});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "Fragment : onResume");

		// Refreshes online values before redrawing, so doors that went online or offline while
		// paused show their new icon and position.
		queryStatuOfDoors();
		expandableListAdapter.notifyDataSetChanged();
		expandableListAdapter.notifyDataSetInvalidated();

	}

	/**
	 * Reads deviceId and onLine for every row and copies each changed value into doorInfoList and
	 * the grouped DoorInfo objects. The comparison is a nested scan, rows times doors.
	 */
	private void queryStatuOfDoors() {

		// 获得查询到的信息
		List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
		// 填充sql语句
		Uri uri = Doors.CONTENT_URI;
		String[] projection = { "deviceId", "onLine" };
		ContentResolver cr = mContext.getContentResolver();
		cursor = cr.query(uri, projection, null, null, null);

		if (cursor.getCount() != 0) {

			Log.e(TAG, "状态查询getCount：：" + cursor.getCount());
			Log.e(TAG, "状态查询getColumnCount：：" + cursor.getColumnCount());

			Log.e(TAG, "cursor.getCount(): " + cursor.getCount());

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				Map<String, Object> listItemMap = new HashMap<String, Object>();

				listItemMap.put("onLine",
						cursor.getInt(cursor.getColumnIndexOrThrow("onLine")));
				listItemMap.put("deviceId",
						cursor.getString(cursor.getColumnIndexOrThrow("deviceId")));
				// 将列表信息加到数据listitem中
				listItem.add(listItemMap);
			}

			// 遍历listItemMap
			for (int i = 0; i < doorInfoList.size(); i++) {

				// The device id strings are compared as stored, before any padding.
				String deviceId = (String) doorInfoList.get(i).get("deviceId");
				int length = listItem.size();
				for (int j = 0; j < length; ++j) {

					String device_Id = (String) listItem.get(j).get("deviceId");
					if (deviceId.equals(device_Id)) {
						doorInfoList.get(i).put("onLine",
								listItem.get(j).get("onLine"));
						// Arrays.copyOf pads the id with zero bytes, or cuts it, to DEVICEID_LEN,
						// matching the buffer initializeData built, so Arrays.equals in
						// refreshDoorStatus can match. Passing 0 resets the opened flag on each
						// refresh.
						refreshDoorStatus((String) doorInfoList.get(i).get("cellName"), Arrays.copyOf(deviceId.getBytes(),
								GlobalConstants.DEVICEID_LEN), (int) listItem.get(j).get("onLine"), 0);

					}

				}
			}
		} else {
			// An empty table leaves all current online values unchanged.
			Log.e(TAG, "if 长度为0：" + cursor.getCount());
		}
		cursor.close();
	}

	/**
	 * Runs two queries, onLine 0 and then onLine 1, each sorted by ascending lastvisit, and builds
	 * doorInfoList from them. Inside each pass, type 0 rows go to the start of the pass block,
	 * type 1 after all type 0 rows, and type 2 after both. Each new row lands before older rows of
	 * its type, so the ascending cursor yields newest first. Example with onlinecnt 0: type1 t1
	 * gives [B1], then type0 t2 gives [A2, B1], then type1 t3 at index 1 gives [A2, B3, B1].
	 */
	private void queryNativeDB() {

		Uri uri = Doors.CONTENT_URI;

		String[] projection = { "doorImageType", "cellName",
				"doorName", "deviceId", "doorValidTime",
				"ownerType", "cellId", "lastvisit", "onLine"};

		ContentResolver cr = mContext.getContentResolver();

		// Start index of the current pass block; it becomes the first pass's row count so the
		// onLine 1 rows follow all onLine 0 rows.
		int onlinecnt = 0;

		// 按在线离线查询进行排序 -- 离线的排在后面，在线的排在前面
		for (int i = 0; i < 2; ++i) {
			if (i == 0) {
				cursor = cr.query(uri, projection, "onLine = ?",
						new String[] { "0" }, "lastvisit ASC");
	        }
			else{
			cursor = cr.query(uri, projection, "onLine = ?",
					new String[] { "1" }, "lastvisit ASC");
			}
			// Reset per pass because insert positions are measured from onlinecnt.
			int listitemcnt = 0;
			int type0cnt = 0;
			int type1cnt = 0;
			Log.e(TAG, "Flat_Fragment查询结果getCount：：" + cursor.getCount());
			Log.e(TAG, "Flat_Fragment查询结果getColumnCount：："
					+ cursor.getColumnCount());

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				Map<String, Object> listItemMap = new HashMap<String, Object>();
				int door_image_type = cursor.getInt(cursor
						.getColumnIndexOrThrow("doorImageType"));
				switch (door_image_type) {

				// 不分在线和离线
					case 0:
					// Raw image type under door_ImageType, which initializeData reads; the
					// drawable id stored next to it is not read in this class.
					listItemMap.put("door_ImageType",
							door_image_type);
					
					listItemMap
					.put("doorImageType", R.drawable.gate_door_off_line);
					listItemMap.put("cellName",
							cursor.getString(cursor
									.getColumnIndexOrThrow("cellName")));
					listItemMap.put("doorName",
							cursor.getString(cursor
									.getColumnIndexOrThrow("doorName")));
					listItemMap
							.put("deviceId",
									cursor.getString(cursor
											.getColumnIndexOrThrow("deviceId")));
					listItemMap
							.put("doorValidTime",
									cursor.getString(cursor
											.getColumnIndexOrThrow("doorValidTime")));
					listItemMap
							.put("ownerType",
									cursor.getInt(cursor
											.getColumnIndexOrThrow("ownerType")));
					listItemMap.put("cellId",
							cursor.getInt(cursor
									.getColumnIndexOrThrow("cellId")));
					listItemMap.put("lastvisit",
							    cursor.getLong(cursor
									.getColumnIndexOrThrow("lastvisit")));
					listItemMap.put("onLine",
							                cursor.getInt(cursor
													.getColumnIndexOrThrow("onLine")));
					// Inserting at the block start puts each later, newer type 0 row ahead of
					// earlier ones.
					doorInfoList.add(onlinecnt, listItemMap);
					type0cnt++;
					break;
					case 1:
					listItemMap.put("door_ImageType",
							door_image_type);
					listItemMap
					.put("doorImage", R.drawable.unit_door_off_line);
					listItemMap.put("cellName",
							cursor.getString(cursor
									.getColumnIndexOrThrow("cellName")));
					listItemMap.put("doorName",
							cursor.getString(cursor
									.getColumnIndexOrThrow("doorName")));
					listItemMap
							.put("deviceId",
									cursor.getString(cursor
											.getColumnIndexOrThrow("deviceId")));
					listItemMap
							.put("doorValidTime",
									cursor.getString(cursor
											.getColumnIndexOrThrow("doorValidTime")));
					listItemMap
							.put("ownerType",
									cursor.getInt(cursor
											.getColumnIndexOrThrow("ownerType")));
					listItemMap.put("cellId",
							cursor.getInt(cursor
									.getColumnIndexOrThrow("cellId")));
					listItemMap.put("lastvisit",
						    cursor.getLong(cursor
								.getColumnIndexOrThrow("lastvisit")));
					listItemMap.put("onLine",
			                cursor.getInt(cursor
									.getColumnIndexOrThrow("onLine")));
					// type0cnt marks the end of the type 0 run, so type 1 rows stay behind every
					// type 0 row even if they came first in the cursor.
					doorInfoList.add(onlinecnt + type0cnt, listItemMap);
					type1cnt++;
					break;
					case 2:
					listItemMap.put("door_ImageType",
							door_image_type);
					listItemMap
					.put("doorImage", R.drawable.carport_door_off_line);
					listItemMap.put("cellName",
							cursor.getString(cursor
									.getColumnIndexOrThrow("cellName")));
					listItemMap.put("doorName",
							cursor.getString(cursor
									.getColumnIndexOrThrow("doorName")));
					listItemMap
							.put("deviceId",
									cursor.getString(cursor
											.getColumnIndexOrThrow("deviceId")));
					listItemMap
							.put("doorValidTime",
									cursor.getString(cursor
											.getColumnIndexOrThrow("doorValidTime")));
					listItemMap
							.put("ownerType",
									cursor.getInt(cursor
											.getColumnIndexOrThrow("ownerType")));
					listItemMap.put("cellId",
							cursor.getInt(cursor
									.getColumnIndexOrThrow("cellId")));
					listItemMap.put("lastvisit",
						    cursor.getLong(cursor
								.getColumnIndexOrThrow("lastvisit")));
					listItemMap.put("onLine",
			                          cursor.getInt(cursor
												.getColumnIndexOrThrow("onLine")));
					// No type 2 counter is kept because nothing is inserted after type 2 rows.
					doorInfoList.add(onlinecnt + type0cnt + type1cnt, listItemMap);
					break;
				}

				// Counts every row, including image types outside 0 to 2 that add nothing to the
				// list.
				listitemcnt++;
			}
		onlinecnt = listitemcnt;
		cursor.close();
		}

		Log.e(TAG, "listItems len: " + doorInfoList.size());
		for (int i = 0; i < doorInfoList.size(); ++i) {
			Map<String, Object> listItemMap = doorInfoList.get(i);
			Log.e(TAG, "door_ImageType:"
					+ listItemMap.get("door_ImageType"));
			Log.e(TAG, (String) listItemMap.get("cellName"));
			Log.e(TAG, (String) listItemMap.get("doorName"));
			Log.e(TAG, (String) listItemMap.get("deviceId"));
			Log.e(TAG,
					"ownerType:" + listItemMap.get("ownerType"));
			Log.e(TAG, "cellId:" + listItemMap.get("cellId"));
			Log.e(TAG, "onLine:" + listItemMap.get("onLine"));
		}

	}

	/*
	 * 列表信息分组
	 */
	public void initializeData(List<Map<String, Object>> listItems) {
		// Grouping comes from a HashSet, so cell order is unspecified. Within a cell, doors keep
		// their order from listItems, so the queryNativeDB ordering carries into each grid. Every
		// row must carry all the keys read below, in the boxed types shown, or the casts fail.
		map_list_doorInfo = new HashMap<String, List<DoorInfo>>();
		List<String> cellNameList = new ArrayList<String>();
		Set<String> cellNameSet = new HashSet<String>();
		// 遍历listItemMap
		for (Map<String, Object> doorInfoMap : listItems) {
			String cellName = (String) doorInfoMap.get("cellName");
			Log.e(TAG, "cellName: " + cellName);
			cellNameSet.add(cellName);
		}

		Log.e(TAG, "cellNameSet len: " + cellNameSet.size());
		for (String string : cellNameSet) {
			cellNameList.add(string);
		}
		Log.e(TAG, "cellNameList len: " + cellNameList.size());

		for (int i = 0; i < cellNameList.size(); ++i) {
			String cellName = cellNameList.get(i);
			List<DoorInfo> doorInfoList = new ArrayList<DoorInfo>();
			for (int j = 0; j < listItems.size(); ++j) {
				Map<String, Object> doorInfoMap = listItems.get(j);
				String cell_Name = (String) doorInfoMap.get("cellName");
				if (cell_Name.equals(cellName)) {
					int door_ImageType = (int) doorInfoMap.get("door_ImageType");
					String doorName = (String) doorInfoMap.get("doorName");
					String deviceId = (String) doorInfoMap.get("deviceId");
					String doorValidTime = (String) doorInfoMap.get("doorValidTime");
					int ownerType = (int) doorInfoMap.get("ownerType");
					int cellId = (int) doorInfoMap.get("cellId");
					int onLine = (int) doorInfoMap.get("onLine");
					long lastvisit = (long) doorInfoMap.get("lastvisit");
					// ----------------------------------------------------------------------------------------------
					byte[] device_Id = deviceId.getBytes();
					// Zero-padded fixed-size copy of the device id. It must be no longer than
					// DEVICEID_LEN bytes, and this byte form is what refreshDoorStatus and the
					// open request use.
					byte[] device_id = new byte[GlobalConstants.DEVICEID_LEN];
					int k, m;
					for (k = 0; k < device_Id.length; k++) {
						device_id[k] = device_Id[k];
					}
					for (m = device_Id.length; m < GlobalConstants.DEVICEID_LEN; m++) {
						device_id[m] = 0;
					}

					byte[] doorValidTime_Array = doorValidTime.getBytes();
					// Fixed 20-byte buffer for the valid time; the string's bytes must fit in it.
					byte[] doorValidTime_array = new byte[20];
					for (k = 0; k < doorValidTime_Array.length; k++) {
						doorValidTime_array[k] = doorValidTime_Array[k];
					}
					for (m = doorValidTime_Array.length; m < 16; m++) {
						doorValidTime_array[m] = 0;
					}
					// ---------------------------------------------------------------------------------------------
					DoorInfo doorInfo = new DoorInfo();
					doorInfo.setDoorImageType(door_ImageType);
					doorInfo.setCellName(cell_Name);
					doorInfo.setDoorName(doorName);
					doorInfo.setDeviceId(device_id);
					doorInfo.setDoorValidTime(doorValidTime_array);
					doorInfo.setOwnerType(ownerType);
					doorInfo.setLastVisit(lastvisit);
					doorInfo.setCellId(cellId);
					doorInfo.setOnline(onLine);
					doorInfoList.add(doorInfo);
				}
			}
			// Each cell gets its own list object, which refreshDoorStatus reorders and the grid
			// adapter displays.
			map_list_doorInfo.put(cellName, doorInfoList);
		}
		Log.e(TAG, "map_list_doorInfo len :" + map_list_doorInfo.size());
	}

	/**
	 * Presents map_list_doorInfo as one group per cell name, each with a single child view holding
	 * a three-column grid of that cell's doors. It also builds and sends the door-open packet for
	 * a tapped grid item.
	 */
	public class MyBaseExpandableListAdapter extends BaseExpandableListAdapter {

		public static final String TAG = "ExpandableListAdapter";
		private Context context;
		/**
		 * Receives the same map as map_list_doorInfo; the methods below read the outer field.
		 */
		private Map<String, List<DoorInfo>> mList;
		public String ip;
		public int port;
		public String phoneNum;
		MyAdapter gridViewAdapter = null;
		List<Map<String, Object>> listMapsItems;
		private Handler mHandler;

		public MyBaseExpandableListAdapter(Context mContext, Handler mHandler,
				String ip, int port, String phoneNum,
				Map<String, List<DoorInfo>> mapList) {
			this.context = mContext;
			this.mHandler = mHandler;
			this.ip = ip;
			this.port = port;
			this.phoneNum = phoneNum;
			this.mList = mapList;
			getSrcId();

		}

		/** 获取textView ，用来设定ExpandableListView Parent显示样式 */
		private TextView getTextView() {
			// Full-width, vertically centered black label used for the cell name header.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView textView = new TextView(context);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setPadding(36, 0, 0, 0);
			textView.setTextSize(15);
			textView.setTextColor(Color.BLACK);
			return textView;
		}

		@Override
		public int getGroupCount() {
			// One group per distinct cell name.
			return map_list_doorInfo.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			Set<String> hashSet = map_list_doorInfo.keySet();
			
			Log.e(TAG, "getGroup hashSet: " + hashSet.size());
			// Positions come from the key set's iteration order, rebuilt on each call. They stay
			// stable only while no key is added or removed, which holds because refreshDoorStatus
			// only replaces values under existing keys.
			String[] string = hashSet.toArray(new String[0]);
			Log.e(TAG, "getGroup 小区个数: " + string.length);
			for (String string2 : string) {
				Log.e(TAG, "getGroup string: " + string2);
			}
			Log.e(TAG, "取小区名： " + string[groupPosition]);
			return string[groupPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Every cell has exactly one child, the grid showing all of its doors.
			return 1;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The child view reads its data from map_list_doorInfo itself, so no child object is
			// needed.
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A new header view is built on each call; convertView is not reused.
			RelativeLayout relativeLayout = new RelativeLayout(context);
			TextView textView = getTextView();
			textView.setTextColor(Color.BLACK);
			textView.setText(getGroup(groupPosition).toString());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
			relativeLayout.setBackgroundColor(Color.GRAY);
			relativeLayout.addView(textView, layoutParams);
			relativeLayout.setBackground(context.getResources().getDrawable(
					R.drawable.cell_name_section_bg));
			return relativeLayout;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// The grid is rebuilt on each call and wraps the live list for this cell, so
			// reorderings made by refreshDoorStatus show on the next redraw.
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			// Copied into finals so the click listener below can use them.
			final int groupPositions = groupPosition;
			final int childPositions = childPosition;
			MyGridView gridView = new MyGridView(context);
			gridView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			gridView.setPadding(0, (int) context
					.getResources().getDimension(R.dimen.entrance_gridview_pandding_top),
					0, (int) context
							.getResources().getDimension(R.dimen.entrance_gridview_pandding_bottom));
			// Three doors per row; MyGridView sizes the grid inside the list item.
			gridView.setNumColumns(3);
			gridView.setVerticalSpacing(20);
			gridView.setTop(60);

			String cellName = (String) getGroup(groupPositions);
			List<DoorInfo> listItems = map_list_doorInfo.get(cellName);
			Log.e(TAG, "listItems size: " + listItems.size());
			gridViewAdapter = new MyAdapter(context, listItems);

			gridView.setAdapter(gridViewAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Log.e(TAG, "gridView.setOnItemClickListener: "
							+ "groupPosition: " + groupPositions
							+ ",  childPosition: " + childPositions
							+ ", position: " + position + ",  id: " + id);
					// The door is looked up at click time, so a list reordered since the grid was
					// built still maps the tapped position to the door now drawn there.
					String groupName = (String) getGroup(groupPositions);
					List<DoorInfo> listItems = map_list_doorInfo.get(groupName);
					byte[] device_id = listItems.get(position).getDeviceId();

					// Built from the whole padded buffer, so any padding bytes become part of the
					// string used in the database match.
					String deviceId_String = new String(device_id);

					// 获取当前系统时间
					Time t = new Time();
					t.setToNow();
					// Wall-clock milliseconds, stored as lastvisit so the next queryNativeDB moves
					// this door toward the front of its type group.
					long curtime = t.toMillis(true);
					// 发起开门请求，设置lastvisti
					ContentValues values = new ContentValues();
				    values.put("lastvisit", curtime);
					// Writes straight to the DoorTable table, not through the Doors provider, and
					// leaves the in-memory DoorInfo lastVisit as it was.
					DBHelper dbHelper = new DBHelper(getActivity());
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// 更新Doors表
					db.update("DoorTable", values, "deviceId"
							+ " like ?", new String[] { deviceId_String });
					dbHelper.close();
					// 发送开门指令
					try {
						// Any failure while building or sending, such as a phone number that does
						// not parse, is caught here and shown as a long toast.
						sendInstruct2OpenDoor(mHandler, ip, port, phoneNum,
								device_id);
					} catch (Exception e2) {
						e2.printStackTrace();
						Toast.makeText(context, "开门失败，请重新登录", Toast.LENGTH_LONG).show();
					}

				}

			});

			linearLayout.addView(gridView);
			return linearLayout;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/** 发送开门指令(0x4102) */
		public int sendInstruct2OpenDoor(Handler handler, String ip, int port,
				String phoneNum, byte[] deviceId) throws Exception {

			// Lays out the message head, then an 8-byte phone number, a 4-byte seconds value and a
			// 4-byte reserved zero, each appended at the running offset len. It then writes a
			// length short, pads to a 16-byte multiple, encrypts and sends over TCP. The method
			// returns 0 whenever it reaches the end; failures surface as exceptions.
			Log.e(TAG, ",  开锁命令: " + (new String(deviceId)).trim());
			byte buf[] = new byte[256];
			short len = 0;

			Log.e(TAG, "handler :" + handler);
			Log.e(TAG, "ip :" + ip);
			Log.e(TAG, "port :" + port);
			Log.e(TAG, "phoneNum :" + phoneNum);

			// Throws NumberFormatException for a number that is not all digits, including the
			// single-space default.
			long phone = Long.valueOf(phoneNum);
			short app_version_code = (short) Utils.getVersionCode(mContext);

			String app_version_name = Utils.getVersionName(mContext);
			// The version name is converted to a short and placed in the head.
			short app_version = Utils.string2Short(app_version_name);

			Log.e(TAG, "phone :" + phone);
			Log.e(TAG, "app_version_code :" + app_version_code);

			int interval = getCurrentSeconds();
			int reserved = 0;

			// Each ConstructNetPack call returns the count of bytes it wrote, so len always points
			// just past the last field.
			len += NetOpFunc.ConstructNetPack_MsgHead(buf, buf.length, 0,
					GlobalConstants.APP_SERVER_DOOR_OPEN_REQUEST, getSrcId(), deviceId, app_version);
			len += NetOpFunc.ConstructNetPack_long(buf, buf.length, len, phone);// 手机ID
			len += NetOpFunc.ConstructNetPack_int(buf, buf.length, len, interval);
			len += NetOpFunc.ConstructNetPack_int(buf, buf.length, len, reserved);
			// Written after every field is appended, since the value len - 16 depends on the final
			// length.
			NetOpFunc.ConstructNetPack_short(buf, buf.length, 16, (short) (len - 16));
			Log.e(TAG, "len :" + len);
			int blklen = 16;
			int buffSendLen;
			if ((len % blklen) != 0) {
				// Rounds up to the next multiple of 16, e.g. len 45: 45 % 16 = 13, so 45 + 16 - 13
				// = 48; a len of 48 stays 48.
				buffSendLen = (len + blklen) - (len % blklen);
			} else {
				buffSendLen = len;
			}
			byte[] bufSend = new byte[buffSendLen];
			int i;
			for (i = 0; i < len; i++) {
				bufSend[i] = buf[i];
			}
			// Pads the bytes after len with zeros up to buffSendLen.
			if (len < buffSendLen) {
				for (i = len; i < buffSendLen; i++) {
					bufSend[i] = 0;
				}
			}
			Log.e(TAG, "buffSendLen : " + buffSendLen);

			byte[] bufSend_encrypt = Utils.encrypt(bufSend);

			// The encrypted buffer is sent with buffSendLen as its length.
			NetOpFunc.SendMsgByTcp(handler, ip, port, bufSend_encrypt,
					buffSendLen);
			return 0;
		}

		/**
		 * Builds a fresh 16-byte source id on each call: four zero bytes, then the current epoch
		 * milliseconds big-endian in bytes 4 to 11, then a random int big-endian in bytes 12 to
		 * 15. Example: for a time value of 0x0102, byte 10 is 0x01 and byte 11 is 0x02, and bytes
		 * 4 to 9 are zero.
		 */
		private byte[] getSrcId() {

			byte[] src_id = new byte[16];
			Random random = new Random();
			int intNum = random.nextInt();
			Date calendar = new Date();
			long interval = calendar.getTime();

			src_id[0] = 0;
			src_id[1] = 0;
			src_id[2] = 0;
			src_id[3] = 0;
			// 8 byte for time
			src_id[4] = (byte) ((interval >>> 56) & 0xFF);
			src_id[5] = (byte) ((interval >>> 48) & 0xFF);
			src_id[6] = (byte) ((interval >>> 40) & 0xFF);
			src_id[7] = (byte) ((interval >>> 32) & 0xFF);
			src_id[8] = (byte) ((interval >>> 24) & 0xFF);
			src_id[9] = (byte) ((interval >>> 16) & 0xFF);
			src_id[10] = (byte) ((interval >>> 8) & 0xFF);
			src_id[11] = (byte) (interval & 0xFF);
			// 4byte for number
			src_id[12] = (byte) ((intNum >>> 24) & 0xFF);
			src_id[13] = (byte) ((intNum >>> 16) & 0xFF);
			src_id[14] = (byte) ((intNum >>> 8) & 0xFF);
			src_id[15] = (byte) (intNum & 0xFF);
			return src_id;
		}

		/** 取得当前秒 */
		private int getCurrentSeconds() {
			Date calendar = new Date();
			Log.e(TAG, ",  calendar: " + calendar);
			// Whole seconds since the epoch, truncated to int, used as the seconds field of the
			// open request.
			int interval = (int) (calendar.getTime() / 1000);
			return interval;
		}

		/**
		 * Grid adapter over one cell's DoorInfo list; it picks each door's icon from its image
		 * type, online value and opened flag.
		 */
		class MyAdapter extends BaseAdapter {

			/**
			 * 填充数据的list
			 */
			private List<DoorInfo> list;
			/**
			 * 用来导入布局
			 */
			private Context context;

			/**
			 * Keeps the caller's list itself, so changes made to it elsewhere appear after
			 * notifyDataSetChanged.
			 */
			public MyAdapter(Context context,
					List<DoorInfo> list) {
				this.context = context;
				this.list = list;
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Reuses a recycled cell and its ViewHolder tag when one is given, then sets name and
			 * icon from the DoorInfo. A nonzero online value selects the off_line drawable for the
			 * type. Online value 0 selects opening when isOpened is 1, otherwise on_line. An image
			 * type outside 0 to 2 leaves the image view unchanged.
			 */
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				Log.e(TAG, "list .size" + list.size());

				ViewHolder viewHolder = null;

				// The tag set here is what lets a later call with a recycled view skip the inflate
				// and lookups.
				if (view == null) {
					viewHolder = new ViewHolder();
					view =
							LayoutInflater.from(context).inflate(
									R.layout.gridview_item, parent, false);

					viewHolder.doorImage = (ImageView) view
							.findViewById(R.id.gridView_ItemImage);
					viewHolder.doorName = (TextView) view
							.findViewById(R.id.gridView_ItemText);
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}
				DoorInfo dInfo = list.get(position);

				viewHolder.doorName.setText(dInfo.getDoorName());
				int doorImageType = dInfo.getDoorImageType();
				int onLine = dInfo.getOnline();
				int isOpened = dInfo.getOpened();
				Log.e(TAG, "myAdapter中 ItemOnLine" + onLine);
				if (onLine != 0) {
					switch (doorImageType) {
					case 0:
						viewHolder.doorImage
								.setImageResource(R.drawable.gate_door_off_line);
						// Keeps the cell non-clickable so taps reach the grid's item-click
						// listener instead of being consumed by the item view.
						view.setClickable(false);
						break;
					case 1:
						viewHolder.doorImage
								.setImageResource(R.drawable.unit_door_off_line);
						view.setClickable(false);
						break;
					case 2:
						viewHolder.doorImage
								.setImageResource(R.drawable.carport_door_off_line);
						view.setClickable(false);
						break;
					default:
						break;
					}

				} else {
					switch (doorImageType) {
					case 0:
						// The opened flag is set by refreshDoorStatus and reset to 0 by each
						// resume refresh.
						if (isOpened == 1) {
							viewHolder.doorImage
									.setImageResource(R.drawable.gate_door_opening);
						} else {
							viewHolder.doorImage
									.setImageResource(R.drawable.gate_door_on_line);
						}
						view.setClickable(false);
						break;
					case 1:
						if (isOpened == 1) {
							viewHolder.doorImage
									.setImageResource(R.drawable.unit_door_opening);
						} else {
							viewHolder.doorImage
									.setImageResource(R.drawable.unit_door_on_line);
						}
						view.setClickable(false);
						break;
					case 2:
						if (isOpened == 1) {
							viewHolder.doorImage
									.setImageResource(R.drawable.carport_door_opening);
						} else {
							viewHolder.doorImage
									.setImageResource(R.drawable.carport_door_on_line);
						}
						view.setClickable(false);
						break;
					default:
						break;
					}

				}
				return view;
			}

			/**
			 * Caches the two child views found on inflation so recycled cells skip findViewById.
			 */
			class ViewHolder {
				ImageView doorImage;
				TextView doorName;
			}

		}
	}
}
