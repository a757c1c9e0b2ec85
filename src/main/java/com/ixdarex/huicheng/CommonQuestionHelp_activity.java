/*
 * Shows a fixed FAQ as an expandable list in which every question is always open. Questions in
 * mGroups and answers in mChilds are parallel arrays, matched by index. initMenu wraps each answer
 * in a one-item list of Bundles under the key "name", gives the lists to MyAdapter, and expands
 * every group. It then consumes group clicks so no group can collapse. The back icon opens the
 * user centre.
 */
package com.ixdarex.huicheng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CommonQuestionHelp_activity extends Activity implements OnClickListener{
	private ExpandableListView my_expandableListView;
	private ImageView common_quesition_back;
	String[] mGroups ={
			"Q1：慧城APP具体是干什么的？",
			"Q2：户主和亲友是怎么回事？",
			"Q3：用户注册失败怎么办？",
			"Q4：商务访客是怎么回事？",
			"Q5：慧城APP是否需要联网？",
			"Q6：是否需要打开手机上的蓝牙？",
			"Q7：开门快吗？",
			"Q8：安全吗？"};	
	/**
	 * The answer at index i belongs to mGroups[i]; both arrays hold eight entries.
	 */
	String[] mChilds = {
			"“慧城” 是一种针对住宅小区和商业地产的智能门禁管理系统，用户可以通过智能手机控制门禁的开关。物业管理和服务部门可通过PC管理软件对用户授权，云端会记录所有的门禁出入信息。",
			"物业管理部门通常仅登记了户主信息，其他业主没有登记，为了方便用户使用，户主可以直接在手机上添加5位亲友，这5位亲友会拥有和户主一样的门禁权限。但亲友不能再添加亲友。",
			"用户注册失败，意味着物业管理处没有登记您的信息。您可以到物业部门登记您的信息，或者让已经注册成功的户主为您增加亲友号码，然后就可以注册成功。",
			"商务访客是需要经常出入小区和楼栋的商务人士，如房产中介、快递、家政服务等人员。商务访客到物业管理部门登记后获取门禁权限，物业部门可以独立制定自己的缴费标准。",
			"慧城APP需要手机联网，耗费流量极少。",
			"不需要。",
			"秒开。",
			"慧城所有的交互都采用了强加密，黑客无法破解。"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_question_help_activity);
		
		common_quesition_back = (ImageView)findViewById(R.id.common_quesition_back);
		my_expandableListView = (ExpandableListView)findViewById(R.id.my_expandableListView);
		
		initMenu();
		common_quesition_back.setOnClickListener(this);
		
	}
	
	/* 定义MENU菜单 */
	private void initMenu() {
		// One inner list per group, added in group order, so list index i lines up with group
		// position i.
		List<List<Bundle>> mChildsList = new ArrayList<List<Bundle>>();
		for (int i = 0 ; i<mGroups.length ; i++) {
			List<Bundle> user = new ArrayList<Bundle>();
			// Each case i copies only mChilds[i]. A group past index 7 matches no case and gets an
			// empty list, but getChildrenCount still reports 1, so a new question needs a new case
			// too.
			switch (i) {
			case 0:
				// Runs once, with j = 0, adding the single answer for group 0.
				for (int j = 0; j<1; j++) {
					Bundle bundle = new Bundle();
					// The key "name" must match the key that getChildView reads back.
					bundle.putString("name", mChilds[j]);
					user.add(bundle);
				}
				break;
			case 1:
				for (int j = 1; j<2; j++) {
					Bundle bundle = new Bundle();
					bundle.putString("name", mChilds[j]);
					user.add(bundle);
				}
				break;
			case 2:
				for (int j = 2; j<3; j++) {
					Bundle bundle = new Bundle();
					bundle.putString("name", mChilds[j]);
					user.add(bundle);
				}
				break;
			case 3:
				for (int j = 3; j<4; j++) {
					Bundle bundle = new Bundle();
					bundle.putString("name", mChilds[j]);
					user.add(bundle);
				}
				break;
			case 4:
				for (int j = 4; j<5; j++) {
					Bundle bundle = new Bundle();
					bundle.putString("name", mChilds[j]);
					user.add(bundle);
				}
				break;
			case 5:
				for (int j = 5; j<6; j++) {
					Bundle bundle = new Bundle();
					bundle.putString("name", mChilds[j]);
					user.add(bundle);
				}
				break;				
			case 6:
				for (int j = 6; j<7; j++) {
					Bundle bundle = new Bundle();
					bundle.putString("name", mChilds[j]);
					user.add(bundle);
				}
				break;				
			case 7:
				for (int j = 7; j<8; j++) {
					Bundle bundle = new Bundle();
					bundle.putString("name", mChilds[j]);
					user.add(bundle);
				}
				break;					
			}
			// Added even when the switch matched nothing, so group positions never shift.
			mChildsList.add(user);
		}
		
		// The adapter holds the same array and list objects that were built above, not separate
		// copies of them.
		MyAdapter adapter = new MyAdapter(mGroups, mChildsList);
		my_expandableListView.setAdapter(adapter);
		
		/*默认展开所有分组*/
		for (int i = 0; i<mGroups.length; i++) {
			my_expandableListView.expandGroup(i);
		}
		
		// Returning true consumes the click, so the list does not run its default collapse toggle;
		// every group is expanded again just in case.
		my_expandableListView.setOnGroupClickListener(new OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// adapter is captured from the enclosing method; it can be used in this listener
				// because it is never reassigned.
				int groupCount = adapter.getGroupCount();
				for (int i=0; i<groupCount; i++) {
					my_expandableListView.expandGroup(i);
				}
				
				return true;
			}
		});
		
		
	}
	
	/* 定义MyAdapter */
	private class MyAdapter extends BaseExpandableListAdapter {
		private String[] mGroups;
		private List<List<Bundle>> mChilds;
		
		public MyAdapter(String[] mGroups , List<List<Bundle>> mChilds) {
			this.mGroups = mGroups;
			this.mChilds = mChilds;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mChilds.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(CommonQuestionHelp_activity.this).inflate(R.layout.my_expandable_child_item,null);
				holder = new ChildViewHolder();
				holder.mName = (TextView) convertView.findViewById(R.id.my_expandable_child_name);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			// The Bundle is taken straight from the inner list, so the list for this group must
			// have an element at childPosition.
			Bundle bundle = mChilds.get(groupPosition).get(childPosition);
			holder.mName.setText(bundle.getString("name"));
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Always one answer per question, whatever the size of the inner list; getChild and
			// getChildView rely on the list for each group having that one element.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {	
			return mGroups[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return mGroups.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(CommonQuestionHelp_activity.this).inflate(R.layout.my_expandable_group_item,null);
				holder = new GroupViewHolder();
				holder.mName = (TextView) convertView.findViewById(R.id.my_expandable_group_name);
				convertView.setTag(holder);
			}
			else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			
			holder.mName.setText(mGroups[groupPosition]);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, which change if the data changes, so they are reported as
			// not stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		class GroupViewHolder {
			TextView mName;		
		}
		
		class ChildViewHolder {
			TextView mName;
		}
	}
	
	
	
	
	
	/* 实现onClick方法 */
	@Override
	public void onClick(View arg0) {
		// The only view registered for clicks is the back icon, so this is the only branch that
		// can run.
		Intent myIntent = new Intent();
		switch (arg0.getId()) {
			case R.id.common_quesition_back:
				myIntent.setClass(CommonQuestionHelp_activity.this, UserCenter_activity.class);
				startActivity(myIntent);
				break;
		}
	}

}
