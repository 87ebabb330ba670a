/*
 * Shows a fixed list of seven kindergarten sections and loads the kindergarten's details from the
 * server to fill the title, counts, share link and per-section photo groups. onCreate builds the
 * section rows in array, wires the list and the buttons, then starts the first request; onResume
 * repeats that request only when MyApplication.reloadModifyKindergartenInfo is set, and clears the
 * flag. A successful response fills detailObj, photos and shareUrl, which the click handlers read
 * later. A row tap goes to goToModify when MyApplication.ROLE is 4 and to goToInfo otherwise; both
 * match the row's label against each photo group's category and pass the match on.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.flowerkindergarten.WebViewActivity;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KindergartenActivity extends BaseActivity {
	
	/**
	 * Spinner shown while the details request runs; it is not cancelable, so it stays up until
	 * onSuccess or onFailure closes it.
	 */
	private ProgressDialog mpDialog = null;
	private TextView title = null;
	private TextView modifyButton = null;
	private TextView shareButton = null;
	private ListView gardenListView = null;
	private LinearLayout settingLayout = null;
	
	/**
	 * One object per section, each with a single "key" holding the localized label; a row's
	 * position is its index here and also picks the switch case in goToInfo and goToModify.
	 */
	private JSONArray array = new JSONArray();
	private ListAdapter adapter = null;
    /**
     * Photo groups from the last successful response's data.photos; until then it is empty, so a
     * row tap passes a null "obj" extra.
     */
    private JSONArray photos = new JSONArray();

    /**
     * Stays null until the first successful load, so preview or share before that passes a null
     * URL.
     */
    private String shareUrl = null;
    
    /**
     * Whole "data" object of the last successful response; it starts empty, so toString gives "{}"
     * if the last row is tapped before loading.
     */
    private JSONObject detailObj = new JSONObject();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarden);

		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("Loading");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(false);

		
		try {
		    // The order of these puts fixes the positions: 0 is introduce through 6, call us, and
		    // position 6 is the one both navigation methods handle differently.
		    array.put(new JSONObject().put("key", getString(R.string.introduce)));
            array.put(new JSONObject().put("key", getString(R.string.classroom)));
            array.put(new JSONObject().put("key", getString(R.string.facilities)));
            array.put(new JSONObject().put("key", getString(R.string.teachers)));
            array.put(new JSONObject().put("key", getString(R.string.honor)));
            array.put(new JSONObject().put("key", getString(R.string.features)));
            array.put(new JSONObject().put("key", getString(R.string.call_us)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		
		
		gardenListView = (ListView) findViewById(R.id.listView);
		adapter = new ListAdapter(KindergartenActivity.this);
		gardenListView.setAdapter(adapter);
		
		modifyButton = (TextView) findViewById(R.id.modify);
		shareButton = (TextView) findViewById(R.id.share);
		settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
		
		title = (TextView) findViewById(R.id.title);
		
		
		// The count row and edit title are kept only when ROLE is 4; every other role hides them,
		// which is why the counts are filled only for role 4.
		if(MyApplication.ROLE != 4)
		{
			findViewById(R.id.school_count_layout).setVisibility(View.GONE);
			findViewById(R.id.edit_title).setVisibility(View.GONE);
		}
		
		// Each tap flips the settings panel between visible and gone.
		findViewById(R.id.setting).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(settingLayout.getVisibility() == View.VISIBLE)
				{
					settingLayout.setVisibility(View.GONE);
				}
				else
				{
					settingLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		modifyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The panel is hidden first so it is closed when the user comes back.
				settingLayout.setVisibility(View.GONE);
				
				Intent intent = new Intent(KindergartenActivity.this, WebViewActivity.class);
				intent.putExtra("webUrl", shareUrl);
				intent.putExtra("title", "幼儿园预览");
				startActivity(intent);
			}
		});
		
		shareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				settingLayout.setVisibility(View.GONE);
				
				try {
					// A missing "name" throws JSONException, which is caught below, so no share
					// sheet appears.
					String userName = MyApplication.userInfo.getString("name");
                    String title = String.format(getString(R.string.who_s_school), userName);
                    String text = String.format(getString(R.string.share_teacher_school_text), userName);
					API.showShare(KindergartenActivity.this, title, shareUrl, text);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
		});
		
		gardenListView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			    
			    // The same tap opens the editing screen for role 4 and the read-only screen for
			    // any other role.
			    if(MyApplication.ROLE == 4)
			    {
			        goToModify(position);
			    }
			    else
			    {
			        goToInfo(position);
			    }
			}
		});

		// First load happens here; onResume only reloads when the flag is set.
		doGetChildSchoolClassInformation();
		
	}
	
	/**
	 * The back key and the layout's back handler both just finish the activity.
	 */
	public void onBackPressed() {
		back(null);
	}
	public void back(View v)
	{
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag causes one reload on return and is reset at once, so later resumes do not fetch
		// again until it is set again.
		if(MyApplication.reloadModifyKindergartenInfo)
		{
			doGetChildSchoolClassInformation();
			MyApplication.reloadModifyKindergartenInfo = false;
		}
	}
	
    
    /**
     * Posts token and deviceId; only on HTTP 200, a passing API.dueWithResponse and a "success"
     * message is the data stored and the list redrawn, while a network failure only closes the
     * spinner.
     */
    public void doGetChildSchoolClassInformation()
    {
		mpDialog.show();
		
		RequestParams params = new RequestParams();
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(API.ROOT_URL + API.GET_KINDERGARTEN_INFORMATION, params, new AsyncHttpResponseHandler() 
		{

			@Override
			public void onSuccess(int stateCode, Header[] header, byte[] response) {
				mpDialog.cancel();
				if(stateCode==200)
				{
					// Fields are read in order inside one try that catches every Exception, so a
					// missing field stops at that point: with no "photos", detailObj is already
					// replaced but photos, shareUrl and the title keep their old values.
					JSONObject obj = API.stringToJSONObject(new String(response));
					try {
						if (API.dueWithResponse(KindergartenActivity.this, obj)) {
							if(obj.getString("message").equals("success"))
							{
                                detailObj = obj.getJSONObject("data");
							    photos = obj.getJSONObject("data").getJSONArray("photos");
							    shareUrl = obj.getJSONObject("data").getString("shareUrl");
							    
								title.setText(obj.getJSONObject("data").getString("name"));
								
								if(MyApplication.ROLE == 4)
								{
								    ((TextView)findViewById(R.id.class_count_textView)).setText(String.format(getString(R.string.mang_count), obj.getJSONObject("data").getInt("classCount")));
								    ((TextView)findViewById(R.id.teacher_count_textView)).setText(String.format(getString(R.string.many_person), obj.getJSONObject("data").getInt("teacherCount")));
								    ((TextView)findViewById(R.id.student_count_textView)).setText(String.format(getString(R.string.many_person), obj.getJSONObject("data").getInt("studentCount")));	
								}
								// Redraws the rows; their labels come from array and their edit
								// and arrow views from ROLE, not from the response.
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							// Shown only when API.dueWithResponse returns false; a passing
							// response whose message is not "success" shows nothing.
							ToastShow(obj.getString("message"));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			
			@Override
			public void onFailure(int stateCode, Header[] header, byte[] response,
					Throwable throwable) {

				mpDialog.cancel();
				
			}
		});
    }
    
    
    /**
     * Builds the read-only navigation for a row. The loop keeps the first photo group whose
     * category exactly equals the row's label; for example, position 1 looks for a category equal
     * to getString(R.string.classroom), and with no match the "obj" extra is null. Positions 0 to
     * 5 open KindergartenInfoActivity titled with the row label; position 6 instead opens
     * KindergartenModifyActivity with detailObj and isChange false, and the first intent is not
     * started.
     */
    public void goToInfo(int position)
    {
        Intent intent = new Intent(KindergartenActivity.this, KindergartenInfoActivity.class);
        
        // Find the photo group whose category matches the selected item
        JSONObject obj = null;
        for (int i = 0; i < photos.length(); i++) {
            try {
                if(photos.getJSONObject(i).getString("category").equals(array.getJSONObject(position).getString("key")))
                {
                    obj = photos.getJSONObject(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A null value here means no group matched or the photos have not loaded yet.
        intent.putExtra("obj", (obj != null)? obj.toString() : null);
        
        switch (position) {
            case 0:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 1:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 2:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 3:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 4:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 5:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 6:
            {
                // For position 6 the photo match is ignored and the whole detailObj is sent
                // instead.
                Intent contactIntent = new Intent(this, KindergartenModifyActivity.class);
                contactIntent.putExtra("obj", detailObj.toString());
                contactIntent.putExtra("isChange", false);
                startActivity(contactIntent);
            }
                break;

            default:
                break;
        }
    }
    
    /**
     * Same lookup and switch as goToInfo, but rows 0 to 5 open KindergartenInfoModifyActivity and
     * row 6 sends isChange true. It is reached from a row tap and from a row's edit button, both
     * only when ROLE is 4.
     */
    public void goToModify(int position)
    {
        Intent intent = new Intent(KindergartenActivity.this, KindergartenInfoModifyActivity.class);
        
        // Find the photo group whose category matches the selected item
        JSONObject obj = null;
        for (int i = 0; i < photos.length(); i++) {
            try {
                if(photos.getJSONObject(i).getString("category").equals(array.getJSONObject(position).getString("key")))
                {
                    obj = photos.getJSONObject(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        intent.putExtra("obj", (obj != null)? obj.toString() : null);
        
        switch (position) {
            case 0:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 1:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 2:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 3:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 4:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 5:
            {
                try {
                    intent.putExtra("title", array.getJSONObject(position).getString("key"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case 6:
            {
                Intent contactIntent = new Intent(this, KindergartenModifyActivity.class);
                contactIntent.putExtra("obj", detailObj.toString());
                contactIntent.putExtra("isChange", true);
                startActivity(contactIntent);
            }
                
                break;
            default:
                break;
        }
    }
	
	
	/**
	 * One row per entry of array, using the row position as its id.
	 */
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			// Cache the LayoutInflater to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return array.length();
		}

		@Override
		public Object getItem(int position) {
			Object obj = null;
			try {
				// An index outside array throws JSONException, so null is returned.
				obj = array.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InnerItem innerItem = null;
			// A new row is inflated only when there is no recycled view; its child views are then
			// cached in an InnerItem held in the tag and reused.
			if (convertView == null) {
				innerItem = new InnerItem();
				convertView = mInflater.inflate(R.layout.adapter_kindergarten_manager, null);

				innerItem.titleTextView = (TextView) convertView.findViewById(R.id.title);
				innerItem.rightImageView = (ImageView) convertView.findViewById(R.id.right);
				innerItem.go = (ImageView) convertView.findViewById(R.id.go_next);
				innerItem.rightText = (TextView) convertView.findViewById(R.id.right_title);
				innerItem.editTextView = (TextView) convertView.findViewById(R.id.edit);
				convertView.setTag(innerItem);

			} else {
				innerItem = (InnerItem) convertView.getTag();
			}

			try {
				innerItem.titleTextView.setText(array.getJSONObject(position).getString("key"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Exactly one of the edit label and the arrow shows: edit for role 4, arrow otherwise.
			innerItem.editTextView.setVisibility((MyApplication.ROLE == 4)? View.VISIBLE : View.GONE);
			innerItem.go.setVisibility((MyApplication.ROLE != 4)? View.VISIBLE : View.GONE);
			
			// The tag is set again on every bind because a recycled row still carries the position
			// of the row it showed before.
			innerItem.editTextView.setTag(position);
			
			innerItem.editTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reads back the position that was stored at bind time, not the one captured
					// when the listener was made.
					Integer position = Integer.valueOf(v.getTag().toString());
					
					goToModify(position);
				}
			});

			return convertView;
		}

		/**
		 * Holds a row's child views so a reused row needs no further findViewById calls.
		 */
		public final class InnerItem {
			public TextView titleTextView;
			public TextView rightText;
			public TextView editTextView;
			public ImageView rightImageView;
			public ImageView go;
		}
	}
}
