/*
 * Shows a list of users and lets the user view, pick or edit member and observer selections, with
 * the behaviour chosen by an int mode read from the launching Intent. onCreate reads the extras,
 * and initialise wires the navigation bar and row clicks. In the two view modes the adapter is
 * built straight from the passed select_list; in every other mode getMember fetches the group's
 * members and builds it in the server callback. MemberListAdapter keeps checked and locked users
 * as userkey strings, so a selection survives the name filter that swaps its visible rows. The
 * right navigation button hands the selection back in add modes, posts it with TKPUtil.updateIssue
 * in edit modes, or opens a group edit and delete menu in normal mode.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.Static.StaticValue;
import zallera.tkp_push_message.http.HttpPostCommAsyncTask.OnHttpPostCommAsyncTaskListener;
import zallera.tkp_push_message.util.DialogUtil;
import zallera.tkp_push_message.util.JSONUtil;
import zallera.tkp_push_message.util.LogUtil;
import zallera.tkp_push_message.util.TKPUtil;

public class MemberList extends Activity {

	private TextView mNavLeft;
	private TextView mNavTitle;
	private TextView mNavRight;
	private ListView mListView;
	private MemberListAdapter mAdapter;
	/**
	 * Title shown in the navigation bar; it is also passed on when the group is edited.
	 */
	private String name;
	/**
	 * Userkey compared with the current user to decide locking, and with each row to mark that
	 * row's label.
	 */
	private String insert_id;
	/**
	 * Set after a successful group edit so that leaving the screen reports RESULT_OK to the
	 * caller.
	 */
	private boolean mIsGroupChanged = false;

	/**
	 * Callers pass a mode as an ordinal through an int extra, so the order of these constants is
	 * part of that contract: reordering them changes what each passed number means.
	 */
	public enum MemberListMode {
		MemberListModeNormal, MemberListModeView, MemberListModeAdd, MemberListModeEdit, ObserverListModeView, ObserverListModeAdd, ObserverListModeEdit
	}

	private int mode = MemberListMode.MemberListModeNormal.ordinal();

	/**
	 * Stays -1 when the Intent carries no group_id.
	 */
	private int group_id = -1;
	private int issue_id = 0;
	/**
	 * Selection handed in by the caller. In normal mode getMember replaces it with the fetched
	 * list, and the adapter constructor reads it to pre-check and lock rows.
	 */
	private JSONArray mSelectList = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_list);

		if (getIntent() != null) {
			mode = getIntent().getIntExtra("mode",
					MemberListMode.MemberListModeNormal.ordinal());
			group_id = getIntent().getIntExtra("group_id", -1);
			issue_id = getIntent().getIntExtra("issue_id", -1);
			insert_id = getIntent().getStringExtra("insert_id");
			name = getIntent().getStringExtra("name");
			String select_list = getIntent().getStringExtra("select_list");
			// makeJSONArray can yield null, for example when select_list is missing, so the next
			// step falls back to an empty array and later length checks never see null.
			mSelectList = JSONUtil.makeJSONArray(select_list);
			if (mSelectList == null) {
				mSelectList = new JSONArray();
			}
			Log.d("sjchoi", "select_list:" + select_list);
 		}

		// Must run before the filter and adapter setup below, because they use mListView, which
		// initialise assigns.
		initialise();

		final EditText editTextFilter = findViewById(R.id.editTextFilter);
		editTextFilter.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String filterText = s.toString();
				// Non-empty text goes to the list view's text filter, which reaches the adapter's
				// CustomFilter; clearing the box brings back the full list.
				if (filterText.length() > 0) {
					mListView.setFilterText(filterText);
				} else {
					mListView.clearTextFilter();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// View modes show the passed selection as is, with no fetch and no filter box.
		if (mode == MemberListMode.MemberListModeView.ordinal()
				|| mode == MemberListMode.ObserverListModeView.ordinal()) {
			mAdapter = new MemberListAdapter(this, mSelectList);
			mListView.setAdapter(mAdapter);
			editTextFilter.setVisibility(View.GONE);
		} else {
			getMember(group_id);
		}
	}

	private void initialise() {
		mNavLeft = findViewById(R.id.navi_left);
		mNavLeft.setOnClickListener(clickListener);
		mNavTitle = findViewById(R.id.navi_title);
		if (name != null && !name.isEmpty()) {
			mNavTitle.setText(name);
		}
		mNavRight = findViewById(R.id.navi_right);
		mNavRight.setOnClickListener(clickListener);

		mListView = findViewById(R.id.member_list);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns null, so the row's userkey TextView, filled by getView, is the
				// only source of the key.
				TextView tUserkey = view.findViewById(R.id.userkey);
				String userkey = (String) tUserkey.getText();

				Log.d("#####", "itemclick: " + userkey);
				// Add modes toggle any row. Edit modes refuse to toggle locked users and show a
				// toast instead. In normal and view modes a click only logs.
				if (mode == MemberListMode.MemberListModeAdd.ordinal()
						|| mode == MemberListMode.ObserverListModeAdd.ordinal()) {
					mAdapter.toggleChecked(userkey);
					mAdapter.notifyDataSetChanged();
				} else if (mode == MemberListMode.MemberListModeEdit.ordinal()) {
					if (mAdapter.lockedUserkeys.contains(userkey)) {
						Toast.makeText(MemberList.this, "등록된 참여자를 삭제할 수는 없습니다.",
								Toast.LENGTH_SHORT).show();
					} else {
						mAdapter.toggleChecked(userkey);
						mAdapter.notifyDataSetChanged();
					}
				} else if (mode == MemberListMode.ObserverListModeEdit.ordinal()) {
					if (mAdapter.lockedUserkeys.contains(userkey)) {
						Toast.makeText(MemberList.this, "등록된 참조자를 삭제할 수는 없습니다.",
								Toast.LENGTH_SHORT).show();
					} else {
						mAdapter.toggleChecked(userkey);
						mAdapter.notifyDataSetChanged();
					}
				}
				
				Log.d("#####", mAdapter.getChecked().toString());
			}
		});

		// Add modes fall through every branch and keep the label set in the layout.
		if (mode == MemberListMode.MemberListModeNormal.ordinal()) {
			mNavRight.setText("메뉴");
		} else if (mode == MemberListMode.MemberListModeView.ordinal()
				|| mode == MemberListMode.ObserverListModeView.ordinal()) {
			mNavRight.setVisibility(View.INVISIBLE);
		} else if (mode == MemberListMode.MemberListModeEdit.ordinal()
				|| mode == MemberListMode.ObserverListModeEdit.ordinal()) {
			mNavRight.setText("추가");
		}
	}

	@Override
	public void onBackPressed() {
		// setResult only records the result, so RESULT_OK still reaches the caller if the screen
		// is later closed through the confirmation dialog.
		if (mIsGroupChanged) {
			setResult(RESULT_OK);
		}
		if (mAdapter != null) {
			JSONArray select_list = mAdapter.getChecked();
			// Leaves at once when nothing is checked or when the checked rows serialise to the
			// same JSON text as the starting selection. Otherwise it asks for confirmation before
			// finishing. In normal mode every fetched row starts checked, so an untouched list
			// passes straight through.
			if (select_list.length() == 0 || select_list.toString().equals(mSelectList.toString())) {
				super.onBackPressed();
			} else {
				DialogUtil.showBackAlertDialog(this,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MemberList.this.finish();
							}
						});
			}
		} else {
			super.onBackPressed();
		}
	}

	private OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.navi_left:
				onBackPressed();
				break;
			case R.id.navi_right:

				// Add modes return the checked rows as a JSON string in the select_list extra; an
				// empty selection shows a toast and keeps the screen open.
				if (mode == MemberListMode.MemberListModeAdd.ordinal()) {
					if (mAdapter != null) {
						JSONArray select_list = mAdapter.getChecked();

						if (select_list.length() == 0) {
							Toast.makeText(MemberList.this, "참여자를 선택해 주세요",
									Toast.LENGTH_SHORT).show();
							return;
						}

						Intent intent = new Intent();
						intent.putExtra("select_list", select_list.toString());

						setResult(RESULT_OK, intent);
						finish();
					}
				} else if (mode == MemberListMode.ObserverListModeAdd.ordinal()) {
					if (mAdapter != null) {
						JSONArray select_list = mAdapter.getChecked();

						if (select_list.length() == 0) {
							Toast.makeText(MemberList.this, "참조자를 선택해 주세요",
									Toast.LENGTH_SHORT).show();
							return;
						}

						Intent intent = new Intent();
						intent.putExtra("select_list", select_list.toString());
						setResult(RESULT_OK, intent);
						finish();
					}
				} else if (mode == MemberListMode.MemberListModeEdit.ordinal()) {
					if (mAdapter != null) {
						JSONArray select_list = mAdapter.getChecked();
						// Checked userkeys are joined with a trailing semicolon each: keys a and b
						// give "a;b;". A row without a userkey adds just ";".
						String member = "";

						if (select_list.length() == 0) {
							Toast.makeText(MemberList.this, "참여자를 선택해 주세요",
									Toast.LENGTH_SHORT).show();
							return;
						}

						for (int i = 0; i < select_list.length(); i++) {
							JSONObject obj = JSONUtil
									.get(select_list, i);
							member += JSONUtil.get(obj, "userkey", "") + ";";
						}

						// Sends the issue id, the joined member string and the current user's key.
						// On success the caller gets RESULT_OK and the screen closes; on error
						// only the server message is shown, and the screen stays open.
						try {
							JSONObject json = new JSONObject();
							JSONUtil.put(json, "issue_id",
									issue_id);
							JSONUtil.put(json, "member", member);
							JSONUtil.put(
									json,
									"userkey",
									TKPUtil.getUserkey(MemberList.this));
							JSONUtil.put(json, "issue_id",
									getIntent()
											.getIntExtra("issue_id", -1));

							TKPUtil.updateIssue(MemberList.this, json,
									new OnHttpPostCommAsyncTaskListener() {

										@Override
										public void onResult(String result) {
											Log.d("sjchoi", result);
											Toast.makeText(MemberList.this,
													"참여자가 추가되었습니다.",
													Toast.LENGTH_SHORT).show();
											setResult(RESULT_OK);
											finish();
										}

										@Override
										public void onError(int statusCode,
												String statusMessage) {
											Toast.makeText(MemberList.this,
													statusMessage,
													Toast.LENGTH_SHORT).show();
										}
									});
						} catch (Exception e) {
							LogUtil.LogE(MemberList.this, e.getLocalizedMessage());
						}
					}
				} else if (mode == MemberListMode.ObserverListModeEdit.ordinal()) {
					if (mAdapter != null) {
						JSONArray select_list = mAdapter.getChecked();
						String observer = "";

						if (select_list.length() == 0) {
							Toast.makeText(MemberList.this, "참조자를 선택해 주세요",
									Toast.LENGTH_SHORT).show();
							return;
						}

						for (int i = 0; i < select_list.length(); i++) {
							JSONObject obj = JSONUtil
									.get(select_list, i);
							observer += JSONUtil.get(obj, "userkey", "") + ";";
						}

						try {
							JSONObject json = new JSONObject();
							JSONUtil.put(json, "issue_id",
									issue_id);
							JSONUtil.put(json, "observer", observer);
							JSONUtil.put(
									json,
									"userkey",
									TKPUtil.getUserkey(MemberList.this));
							JSONUtil.put(json, "issue_id",
									getIntent()
											.getIntExtra("issue_id", -1));

							TKPUtil.updateIssue(MemberList.this, json,
									new OnHttpPostCommAsyncTaskListener() {

										@Override
										public void onResult(String result) {
											Log.d("sjchoi", result);
											Toast.makeText(MemberList.this,
													"참조자가 추가되었습니다.",
													Toast.LENGTH_SHORT).show();
											setResult(RESULT_OK);
											finish();
										}

										@Override
										public void onError(int statusCode,
												String statusMessage) {
											Toast.makeText(MemberList.this,
													statusMessage,
													Toast.LENGTH_SHORT).show();
										}
									});
						} catch (Exception e) {
							LogUtil.LogE(MemberList.this, e.getLocalizedMessage());
						}
					}
				} else if (mode == MemberListMode.MemberListModeNormal.ordinal()) {
					// Menu items are matched by their title text, so renaming a title in
					// R.menu.menu_group stops its branch from running.
					PopupMenu popup = new PopupMenu(MemberList.this, view);
					MenuInflater inflater = getMenuInflater();

					inflater.inflate(R.menu.menu_group, popup.getMenu());

					popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							if ("그룹 편집".equals(item.getTitle())) {
								// The result of the group editor comes back through
								// onActivityResult, which refreshes the list.
								Intent intent = new Intent(MemberList.this,
										GroupCreate.class);
								intent.putExtra("is_edit_mode", true);
								intent.putExtra("select_list", mSelectList.toString());
								intent.putExtra("name", name);
								intent.putExtra("group_id", group_id);
								startActivityForResult(intent, StaticValue.INTENT.REQUEST_CODE_GROUP_CREATE);
							} else if ("그룹 삭제".equals(item.getTitle())) {

								DialogUtil
										.showAlertDialog(
												MemberList.this,
												null,
												"그룹을 삭제하시겠습니까?",
												"삭제",
												"취소",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Only the positive button deletes; the other choice
														// just closes the dialog.
														if (which == DialogInterface.BUTTON_POSITIVE) {
															TKPUtil.deleteIssueGroup(
																	MemberList.this,
																	group_id,
																	new OnHttpPostCommAsyncTaskListener() {

																		@Override
																		public void onResult(
																				String result) {
																			Toast.makeText(
																					MemberList.this,
																					"그룹을 삭제하였습니다.",
																					Toast.LENGTH_SHORT)
																					.show();
																			// RESULT_OK tells the caller that the group list has
																			// changed.
																			setResult(RESULT_OK);
																			finish();
																		}

																		@Override
																		public void onError(
																				int statusCode,
																				String statusMessage) {
																			Toast.makeText(
																					MemberList.this,
																					statusMessage,
																					Toast.LENGTH_SHORT)
																					.show();
																		}
																	});
														}
													}
												});
							}

							return false;
						}
					});

					popup.show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Adapter over a JSONArray of user objects. list holds every row and filterList holds the rows
	 * shown, while checks and locks are tracked by userkey, apart from either array.
	 */
	public class MemberListAdapter extends BaseAdapter implements Filterable {

		private Context context;
		private JSONArray list = null;
		private JSONArray filterList = null;
		/**
		 * Userkeys of the locked members, kept like checkedUserkeys so the lock still holds while
		 * the list is filtered.
		 */
		private ArrayList<String> lockedUserkeys;
		private Filter listFilter;

		private ArrayList<String> checkedUserkeys;

		/**
		 * For each row whose userkey is in mSelectList, the row is pre-checked and also locked,
		 * unless the current user is insert_id. For example, with a selection of a and b, and a
		 * user who is not insert_id, rows a and b start checked and cannot be unchecked in edit
		 * modes.
		 */
		public MemberListAdapter(Context context, JSONArray list) {
			this.context = context;
			this.list = list;
			this.filterList = list;
			checkedUserkeys = new ArrayList<String>();
			lockedUserkeys = new ArrayList<String>();

			if (mSelectList != null && mSelectList.length() > 0) {
				for (int i = 0; i < list.length(); i++) {
					JSONObject obj = JSONUtil.get(list, i);
					if (JSONUtil.containObject(mSelectList, obj, "userkey")) {
						toggleChecked(JSONUtil.get(list, i, "userkey", ""));
						if (!TKPUtil.getUserkey(MemberList.this).equals(insert_id)) {
							lockedUserkeys.add(JSONUtil.get(list, i, "userkey", ""));
						}
					}
				}
			}
		}

		@Override
		public int getCount() {
			// Counts filterList, so the row count follows the current filter.
			return filterList.length();
		}

		/**
		 * Adds or removes the key. Only the first matching entry is removed, by String equality.
		 */
		public void toggleChecked(String userkey) {
			if (checkedUserkeys.contains(userkey)) {
				checkedUserkeys.remove(userkey);
			} else {
				checkedUserkeys.add(userkey);
			}
		}

		/**
		 * Walks the full list rather than filterList, so rows hidden by the filter stay selected.
		 * The result follows list order, not the order of clicks.
		 */
		public JSONArray getChecked() {
			JSONArray select_list = new JSONArray();
			for (int i = 0; i < list.length(); i++) {
				if (checkedUserkeys.contains(JSONUtil
						.get(list, i, "userkey", ""))) {
					Log.d("#####", JSONUtil.get(
							list, i, "userkey", ""));
					select_list.put(JSONUtil.get(list, i));
				}
			}
			
			return select_list;
		}

		@Override
		public Filter getFilter() {
			// One CustomFilter is created lazily and reused for every filter pass.
			if (listFilter == null)
				listFilter = new CustomFilter();
			return listFilter;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so each field below is set in both branches to keep stale values
			// from a previous row off the screen.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.member_list_item,
						null);
			}

			try {
				JSONObject obj = filterList.getJSONObject(position);

				String userkey = JSONUtil
						.get(obj, "userkey", "");
				TextView tKey = convertView
						.findViewById(R.id.userkey);
				tKey.setText(userkey);

				boolean checked = checkedUserkeys.contains(userkey);

				CheckBox cb = convertView
						.findViewById(R.id.checkbox);

				// The checkbox only shows the state; it neither takes focus nor clicks, so the row
				// click reaches the list's item listener, which does the toggling.
				if (mode == MemberListMode.MemberListModeAdd.ordinal()) {
					cb.setVisibility(View.VISIBLE);
					cb.setChecked(checked);
					cb.setFocusable(false);
					cb.setClickable(false);
				} else if (mode == MemberListMode.ObserverListModeAdd.ordinal()) {
					cb.setVisibility(View.VISIBLE);
					cb.setChecked(checked);
					cb.setFocusable(false);
					cb.setClickable(false);
				} else if (mode == MemberListMode.MemberListModeEdit.ordinal()
						|| mode == MemberListMode.ObserverListModeEdit.ordinal()) {
					cb.setVisibility(View.VISIBLE);
					cb.setChecked(checked);
					cb.setFocusable(false);
					cb.setClickable(false);
				} else {
					cb.setVisibility(View.GONE);
				}

				// getString throws when name or part is missing. The catch below then returns the
				// row with only the fields set so far.
				String name = obj.getString("name");
				TextView tName = convertView
						.findViewById(R.id.name);
				tName.setText(name);

				String part = obj.getString("part");
				TextView tPart = convertView
						.findViewById(R.id.part);

				if (part != null && !part.isEmpty()) {
					tPart.setVisibility(View.VISIBLE);
					tPart.setText("[" + part + "]");
				} else {
					tPart.setText("");
					tPart.setVisibility(View.GONE);
				}

				TextView tAgree = convertView
						.findViewById(R.id.agree);
				String agree = null;
				// A label appears only when agree equals "agree"; any other value hides it.
				if (obj.has("agree")) {
					agree = obj.getString("agree");

					if ("agree".equals(agree)) {
						agree = "-동의완료";
					} else {
						agree = null;
					}
				}

				// The insert_id row gets its own label, which replaces any agree label set above.
				if (insert_id != null && !"".equals(insert_id)) {
					if (userkey != null && !"".equals(userkey)) {
						if (userkey.equals(insert_id)) {
							agree = "-책임자";
						}
					}
				}

				if (agree != null) {
					tAgree.setVisibility(View.VISIBLE);
					tAgree.setText(agree);
				} else {
					tAgree.setVisibility(View.GONE);
					tAgree.setText("");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Matches case-insensitively by upper-casing both sides and testing for a substring of
		 * name, so "ab" matches "xAbc". An empty or null constraint gives back the full list.
		 */
		class CustomFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				if (constraint != null && constraint.length() > 0) {

					constraint = constraint.toString().toUpperCase();
					JSONArray filters = new JSONArray();

					try {
						// A JSONException stops the scan, keeping only the matches found before
						// the bad row.
						for (int i = 0; i < list.length(); i++) {
							String name = list.getJSONObject(i).getString(
									"name");
							if (name.toUpperCase().contains(constraint)) {
								filters.put(JSONUtil.get(list, i)); 
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					results.count = filters.length();
					results.values = filters;

				} else {
					results.count = list.length();
					results.values = list;
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Only filterList is replaced; list and the checked keys stay as they are, so
				// filtering never loses a selection.
				filterList = (JSONArray) results.values;
				notifyDataSetChanged();

			}

		}

	}

	/**
	 * Fetches the group's members and builds a new adapter in the callback, after replacing
	 * whatever list was shown before.
	 */
	private void getMember(int groupId) {

		TKPUtil.getIssueGroupMember(MemberList.this, groupId,
				new OnHttpPostCommAsyncTaskListener() {

					@Override
					public void onResult(String result) {
						JSONObject json = JSONUtil.makeJSONObject(result);
						JSONArray list = JSONUtil
								.get(json, "list");

						// Outside add and edit modes the fetched list becomes mSelectList. This
						// happens before the adapter is built, so its constructor pre-checks every
						// row.
						if (mode != MemberListMode.MemberListModeAdd.ordinal()
								&& mode != MemberListMode.ObserverListModeAdd
										.ordinal()
								&& mode != MemberListMode.MemberListModeEdit
										.ordinal()
								&& mode != MemberListMode.ObserverListModeEdit
										.ordinal()) {
							mSelectList = list != null ? list : new JSONArray();
						}

						// An empty or missing list hides the list view and builds no new adapter.
						if (list == null || list.length() == 0) {
							mListView.setVisibility(View.GONE);
						} else {
							mListView.setVisibility(View.VISIBLE);
							mAdapter = new MemberListAdapter(MemberList.this,
									list);
							mListView.setAdapter(mAdapter);
						}
					}

					@Override
					public void onError(int statusCode, String statusMessage) {
						Toast.makeText(MemberList.this, statusMessage,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful group edit, the title is updated, the members are fetched again and
		// the change is flagged for onBackPressed.
		if (requestCode == StaticValue.INTENT.REQUEST_CODE_GROUP_CREATE && resultCode == RESULT_OK) {
			// Kept in name too, so the next group edit starts from the new name.
			name = data.getStringExtra("name");
			mNavTitle.setText(name);
			getMember(group_id);
			mIsGroupChanged = true;
		}
	}
}
