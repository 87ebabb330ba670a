/*
 * Lets a family search for a kindergarten and apply to one of its classes, or view and revoke a
 * pending application. On start it asks the server for the current application. When its status is
 * 1 it shows the application panel; otherwise it shows the search panel and loads the district
 * tree into addressData. The province, city and county pickers read that tree by parent id and set
 * provinceId, cityId and countyId, which doSearchSchool sends with the keyword, and the results
 * fill schoolArray for ListAdapter. A row's button loads that school's classes, the chosen class
 * is applied for, applying or revoking reloads the application state, and all requests share one
 * progress dialog.
 */
package com.belbelor.flowerkindergarten.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tordara.yeylsb.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belbelor.flowerkindergarten.BaseActivity;
import com.belbelor.flowerkindergarten.MyApplication;
import com.belbelor.util.API;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the three district fields; the search, revoke and row
 * buttons use their own anonymous listeners.
 */
public class SearchKindergartenActivity extends BaseActivity  implements OnClickListener
{
	/**
	 * Shared spinner for every request: each request method shows it, and its success and failure
	 * callbacks cancel it.
	 */
	private ProgressDialog mpDialog = null;
    private TextView title = null;
    private TextView provinceTextView = null;
    private TextView cityTextView = null;
    private TextView countyTextView = null;
    private EditText editText       = null;
    private PullToRefreshListView pullToRefreshListView = null;
    private RelativeLayout searchLayout = null;
    private LinearLayout applyLayout = null;
    /**
     * Text fields of the application panel, filled by doGetApply when the server reports an
     * application with status 1.
     */
    private TextView applySchool = null,applyClassOfSchool=null,applyChild=null,applyTime=null,applyStatus=null;
    private ListAdapter adapter = null;
    
    /**
     * -1 means no district chosen; DialogShow sets these from the picked did values, and picking a
     * higher level resets the lower ones to -1.
     */
    private int provinceId = -1;
    private int cityId = -1,countyId=-1;
    /**
     * District tree from the server: each key is a parent district id as a string, with "0" read
     * for provinces, mapping to an array of children with did and dName. It stays an empty object
     * until doGetAddress succeeds.
     */
    private JSONObject addressData = new JSONObject();
    
    private String keyWord = "";
    /**
     * Sent as the page parameter of each search; nothing in this class changes it.
     */
    private int page = 1;
    /**
     * Current search results, replaced whole by each successful search and read by ListAdapter.
     */
    private JSONArray schoolArray = new JSONArray();
    /**
     * Classes of the last school whose list was loaded; the class picker maps the chosen row index
     * back into this array to get cid.
     */
    private JSONArray classArray = new JSONArray();
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kindergarten_search);
		
		mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("Loading");
        mpDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss the spinner while a request runs; only the
        // callbacks close it.
        mpDialog.setCancelable(false);
           
        applySchool = (TextView)findViewById(R.id.school);
        applyClassOfSchool = (TextView)findViewById(R.id.class_of_school);
        applyChild = (TextView)findViewById(R.id.child);
        applyTime = (TextView)findViewById(R.id.time);
        applyStatus = (TextView)findViewById(R.id.status);
        provinceTextView = (TextView)findViewById(R.id.province);
        cityTextView = (TextView)findViewById(R.id.city);
        countyTextView = (TextView)findViewById(R.id.county);
        pullToRefreshListView = (PullToRefreshListView)findViewById(R.id.pullToRefreshListView);
        // The adapter goes on the inner ListView that the pull-to-refresh widget wraps.
        ListView listView  = pullToRefreshListView.getRefreshableView();
        editText = (EditText)findViewById(R.id.keyWord);
        searchLayout = (RelativeLayout)findViewById(R.id.search_layout);
        applyLayout = (LinearLayout)findViewById(R.id.apply_layout);
        title = (TextView)findViewById(R.id.title);
                
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        
        provinceTextView.setOnClickListener(this);
        cityTextView.setOnClickListener(this);
        countyTextView.setOnClickListener(this);
                
        editText.setOnEditorActionListener(new OnEditorActionListener()
        {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the search action starts a search, yet the listener returns true for every
				// action, so other editor actions are consumed too.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
                   keyWord = editText.getText().toString();
                   // Rejected only when the keyword and all three districts are empty; a keyword
                   // alone passes here, but doSearchSchool still refuses without a province.
                   if(keyWord.length()==0 && provinceId<0 && cityId<0 && countyId<0)
                   {
                       ToastShow("请至少输入一项信息");
                   
                   }else{
                       // Hides the keyboard through the window mode only when no soft input mode
                       // is set (value 0); otherwise the keyboard is left as it is.
                       if(getWindow().getAttributes().softInputMode == 0)
                       {
                           //隐藏输入法
                           getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);    
                       }
                       doSearchSchool();
                   }
                }
                return true;
            }
        });
        
        findViewById(R.id.search).setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Same emptiness check as the keyboard search action, but this path hides the
				// keyboard through InputMethodManager without checking the window mode.
				keyWord = editText.getText().toString();
	            if(keyWord.length()==0 && provinceId<0 && cityId<0 && countyId<0)
	            {
	                ToastShow("请至少输入一项信息");
	            
	            }else{
                    //隐藏输入法
                    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	            	doSearchSchool();
	            }
			}
        });
        
        findViewById(R.id.revoke).setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Revoking asks for confirmation first; only the positive button calls
				// doRevokeApply, after dismissing the dialog.
				Dialog alertDialog = new AlertDialog.Builder(SearchKindergartenActivity.this)
                .setIcon(R.drawable.warning)
                .setTitle(R.string.hint_revoke_apply)
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                     public void onClick(DialogInterface dialog, int whichButton)
                     {
                    	 dialog.dismiss();
                         doRevokeApply();
                     }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	dialog.dismiss();
                    }
                })
                .create();
				alertDialog.show();
			}
        });
        
        // Decides which panel to show; the district list is loaded afterwards from doGetApply, and
        // only when no application with status 1 exists.
        doGetApply();
	}
	
	@Override
	protected void onResume() 
	{
		// Nothing extra happens on resume; the application state is loaded once in onCreate, so it
		// is not re-read when the user returns to this screen.
		super.onResume();

	}
		
	/**
	 * Takes a View so it has the signature Android needs for an onClick handler named in a layout;
	 * onBackPressed calls it with null, and it only finishes the activity.
	 */
	public void back(View view) 
	{
		finish();
	}
	
	@Override
	public void onBackPressed() 
	{
		back(null);
	}
	
	/**
	 * Posts with no parameters. When API.dueWithResponse accepts the reply and message is success,
	 * addressData is replaced by the data object; any other message is toasted.
	 */
	public void doGetAddress()
	{
		mpDialog.show();
     	RequestParams params = new RequestParams();  
     	AsyncHttpClient client = new AsyncHttpClient();
     	client.post(API.ROOT_URL + API.GET_DISTRICT_LIST,params, new AsyncHttpResponseHandler() 
     	{
     	    @Override
     	    public void onSuccess(int stateCode, Header[] headers, byte[] responseBody)
     	    {
     	    	if(stateCode == 200)
     	    	{
     	    		JSONObject obj = API.stringToJSONObject(new String(responseBody));
                   
                   try 
                   {
                       if(API.dueWithResponse(SearchKindergartenActivity.this, obj))
                       {
                           if(obj.getString("message").equals("success"))
                           {
                        	   addressData = obj.getJSONObject("data");
                           
                           }else{
                               ToastShow(obj.getString("message"));
                           }
                           
                       }else{
                           // A reply that API.dueWithResponse rejects still has its message shown
                           // as a toast.
                           ToastShow(obj.getString("message"));
                       }
                       
                   } catch (Exception e)
                   {
                       e.printStackTrace();
                   } 
     	    	}
     	  
     	    	// Runs after the status check and after the caught exception, so the spinner
     	    	// closes whatever the status code or parse outcome; doSearchSchool and the others
     	    	// cancel before parsing instead.
     	    	mpDialog.cancel();
     	    }
     
     	    @Override
     	    public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) 
     	    {
     	    	mpDialog.cancel();
     	    }
     	});
	}
	
	public void doSearchSchool()
	{
		RequestParams params = new RequestParams();  
		// Every search sends token and deviceId from MyApplication plus the keyword, which may be
		// empty.
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("keyword",keyWord);
		// A province is required; without one nothing is sent and a toast asks for it. City and
		// county are each added only when set, independently of each other: provinceId 3, cityId
		// -1 and countyId -1 send province=3 and no city or county.
		if(provinceId>=0)
		{
			params.put("province",provinceId);
			if(cityId>=0)
			{
				params.put("city",cityId);
			}
			if(countyId >=0)
			{
				params.put("county",countyId);
			}
			params.put("page",page);
			mpDialog.show();
	     	AsyncHttpClient client = new AsyncHttpClient();
	     	client.post(API.ROOT_URL + API.SEARCH_KINDERGARTEN_LIST,params, new AsyncHttpResponseHandler() 
	     	{
	     	    @Override
	     	    public void onSuccess(int stateCode, Header[] headers, byte[] responseBody)
	     	    {
	     	    	mpDialog.cancel();
	     	    	if(stateCode == 200)
	     	    	{
	     	    		JSONObject obj = API.stringToJSONObject(new String(responseBody));
	                   
	                   try 
	                   {
	                       if(API.dueWithResponse(SearchKindergartenActivity.this, obj))
	                       {
	                           // On success the list is swapped for the data array and the adapter
	                           // redraws; a reply with any other message keeps the previous
	                           // results and shows no toast.
	                           if(obj.getString("message").equals("success"))
	                           {
	                        	  schoolArray = obj.getJSONArray("data");
	                        	  adapter.notifyDataSetChanged();
	                              
	                           }
	                           
	                       }else{
	                           ToastShow(obj.getString("message"));
	                       }
	                       
	                   } catch (Exception e)
	                   {
	                       e.printStackTrace();
	                   } 
	     	    	}
	     	    	
	     	    }
	     
	     	    @Override
	     	    public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) 
	     	    {
	     	    	mpDialog.cancel();
	     	    }
	     	});
		}else{
			ToastShow("请选择省份");
		}
     	
	}
	
	/**
	 * Loads the classes of school scid, then shows a picker of their names; picking one applies
	 * for that class.
	 */
	public void doGetClassList(int scid)
	{
		RequestParams params = new RequestParams();  
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("scid",scid);
		
		mpDialog.show();
     	AsyncHttpClient client = new AsyncHttpClient();
     	client.post(API.ROOT_URL + API.LIST_CLASS,params, new AsyncHttpResponseHandler() 
     	{
     	    @Override
     	    public void onSuccess(int stateCode, Header[] headers, byte[] responseBody)
     	    {
     	    	mpDialog.cancel();
     	    	if(stateCode == 200)
     	    	{
     	    		JSONObject obj = API.stringToJSONObject(new String(responseBody));
                   
                   try 
                   {
                       if(API.dueWithResponse(SearchKindergartenActivity.this, obj))
                       {
                           if(obj.getString("message").equals("success"))
                           {
                        	   classArray = obj.getJSONArray("data");
                        	   String[] groups = new String[]{};  
                        	   try 
                        	   {
                        		   // groups is sized to the class count. If reading one name
                        		   // throws, that entry and all later ones stay null, but the
                        		   // picker is still shown.
                        		   groups = new String[classArray.length()];  
								   for(int i=0;i<classArray.length();i++)
								   {
									   groups[i] = classArray.getJSONObject(i).getString("name");
								   } 
							}catch (JSONException e) 
							{
								e.printStackTrace();
							} 
                        	   
                        	   AlertDialog myDialog = new AlertDialog.Builder(SearchKindergartenActivity.this)
                               .setTitle("请选择班级")
                               .setItems(groups, new DialogInterface.OnClickListener()
                               {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which)
                                   {
                                       dialog.dismiss();
                                       try 
                                       {
                                    	   // which is the row index in groups, and it matches the
                                    	   // index in classArray because groups was built in the
                                    	   // same order.
                                    	   doApplyForClass(classArray.getJSONObject(which).getInt("cid"));
                                    	   
										}catch (JSONException e) 
										{
											e.printStackTrace();
										} 
                                   }
                               })
                               .create();
                               myDialog.show();
                           }
                           
                       }else{
                           ToastShow(obj.getString("message"));
                       }
                       
                   } catch (Exception e)
                   {
                       e.printStackTrace();
                   } 
     	    	}
     	  
     	    }
     
     	    @Override
     	    public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) 
     	    {
     	    	mpDialog.cancel();
     	    }
     	});
	}
	
	/**
	 * Submits an application for class cid; on success it shows a toast and calls doGetApply, so
	 * the screen switches to the application panel if the server then reports status 1.
	 */
	public void doApplyForClass(int cid)
	{
		RequestParams params = new RequestParams();  
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		params.put("cid",cid);
		
		mpDialog.show();
     	AsyncHttpClient client = new AsyncHttpClient();
     	client.post(API.ROOT_URL + API.FAMILY_APPLY_CLASS_INSTEAD_CHILD,params, new AsyncHttpResponseHandler() 
     	{
     	    @Override
     	    public void onSuccess(int stateCode, Header[] headers, byte[] responseBody)
     	    {
     	    	mpDialog.cancel();
     	    	if(stateCode == 200)
     	    	{
     	    		JSONObject obj = API.stringToJSONObject(new String(responseBody));
                   
                   try 
                   {
                       if(API.dueWithResponse(SearchKindergartenActivity.this, obj))
                       {
                           if(obj.getString("message").equals("success"))
                           {
                        	   ToastShow("申请成功");
                        	   doGetApply();
                           
                           }else{
                               ToastShow(obj.getString("message"));
                           }
                           
                       }else{
                           ToastShow(obj.getString("message"));
                       }
                       
                   } catch (Exception e)
                   {
                       e.printStackTrace();
                   } 
     	    	}
     	  
     	    }
     
     	    @Override
     	    public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) 
     	    {
     	    	mpDialog.cancel();
     	    }
     	});
	}
	
	/**
	 * Loads the family's current application and chooses the panel: application details for status
	 * 1, the search panel otherwise.
	 */
	public void doGetApply()
	{
		RequestParams params = new RequestParams();  
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		mpDialog.show();
     	AsyncHttpClient client = new AsyncHttpClient();
     	client.post(API.ROOT_URL + API.TRY_GET_CHILD_INTO_CLASS_APPLY,params, new AsyncHttpResponseHandler() 
     	{
     	    @Override
     	    public void onSuccess(int stateCode, Header[] headers, byte[] responseBody)
     	    {
     	    	mpDialog.cancel();
     	    	if(stateCode == 200)
     	    	{
     	    		JSONObject obj = API.stringToJSONObject(new String(responseBody));
                   
                   try 
                   {
                       if(API.dueWithResponse(SearchKindergartenActivity.this, obj))
                       {
                           if(obj.getString("message").equals("success"))
                           {
                        	   // data is read as a string first to test its length: a value of two
                        	   // characters or fewer, such as an empty object or array, counts as
                        	   // no application and leads to the search panel.
                        	   String applyStr = obj.getString("data");
                        	   if(applyStr.length()>2)
                        	   {
                        		   JSONObject applyObj = obj.getJSONObject("data");
                        		   int status = applyObj.getInt("status");
                        		   // Only status 1 shows the application details and hides the
                        		   // search button; any other status is handled the same as having
                        		   // no application.
                        		   if(status==1)
                        		   {
                        			   searchLayout.setVisibility(View.GONE);
                                       applyLayout.setVisibility(View.VISIBLE);
                                       applyStatus.setText(getString(R.string.apply_status)+getString(R.string.checking));
                                       // Expects data to hold school and class objects with a
                                       // name, plus name and created fields; a missing key throws
                                       // and is caught below, leaving the panels partly updated.
                                       applySchool.setText(getString(R.string.apply_school)+applyObj.getJSONObject("school").getString("name"));
                                       applyClassOfSchool.setText(getString(R.string.apply_class)+applyObj.getJSONObject("class").getString("name"));
                                       applyChild.setText(getString(R.string.apply_child)+applyObj.getString("name"));
                                       applyTime.setText(getString(R.string.apply_time)+applyObj.getString("created"));
                                       title.setText(R.string.apply_title);
                                       findViewById(R.id.search).setVisibility(View.GONE);
                        		   }else{
                        			   searchLayout.setVisibility(View.VISIBLE);
                                       applyLayout.setVisibility(View.GONE);
                                       title.setText(R.string.search_kindergarten);
                                       findViewById(R.id.search).setVisibility(View.VISIBLE);
                                       // Shows the spinner again right after it was cancelled
                                       // above, so the district tree is fetched only when the
                                       // search panel becomes visible.
                                       doGetAddress();
                        		   }
                        	   
                        	   }else{
                        		   searchLayout.setVisibility(View.VISIBLE);
                                   applyLayout.setVisibility(View.GONE);
                                   title.setText(R.string.search_kindergarten);
                                   findViewById(R.id.search).setVisibility(View.VISIBLE);
                                   doGetAddress();
                        	   }
                        	  
                           }else{
                               ToastShow(obj.getString("message"));
                           }
                           
                       }else{
                           ToastShow(obj.getString("message"));
                       }
                       
                   } catch (Exception e)
                   {
                       e.printStackTrace();
                   } 
     	    	}
     	  
     	    }
     
     	    @Override
     	    public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) 
     	    {
     	    	mpDialog.cancel();
     	    }
     	});
	}
	
	/**
	 * Asks the server to revoke the pending application; on success doGetApply re-reads the state,
	 * so the panel follows whatever the server then reports.
	 */
	public void doRevokeApply()
	{
		RequestParams params = new RequestParams();  
		params.put("token", MyApplication.token);
		params.put("deviceId", MyApplication.DEVICEID);
		
		mpDialog.show();
     	AsyncHttpClient client = new AsyncHttpClient();
     	client.post(API.ROOT_URL + API.REVOKE_INTO_CLASS_APPLY,params, new AsyncHttpResponseHandler() 
     	{
     	    @Override
     	    public void onSuccess(int stateCode, Header[] headers, byte[] responseBody)
     	    {
     	    	mpDialog.cancel();
     	    	if(stateCode == 200)
     	    	{
     	    		JSONObject obj = API.stringToJSONObject(new String(responseBody));
                   
                   try 
                   {
                       if(API.dueWithResponse(SearchKindergartenActivity.this, obj))
                       {
                           if(obj.getString("message").equals("success"))
                           {
                        	   doGetApply();
                           
                           }else{
                               ToastShow(obj.getString("message"));
                           }
                           
                       }else{
                           ToastShow(obj.getString("message"));
                       }
                       
                   } catch (Exception e)
                   {
                       e.printStackTrace();
                   } 
     	    	}
     	  
     	    }
     
     	    @Override
     	    public void onFailure(int stateCode, Header[] headers, byte[] responseBody, Throwable error) 
     	    {
     	    	mpDialog.cancel();
     	    }
     	});
	}
	
	/**
	 * Builds a picker for one district level: index 0 lists provinces from key "0", index 1 lists
	 * the cities keyed by provinceId, and any other value lists the counties keyed by cityId. For
	 * example, after picking a province with did 12, the city picker reads addressData["12"].
	 */
	public void DialogShow(final int index)
    {
        // addressData starts as an empty object, so before doGetAddress fills it, or when the key
        // is absent (such as "-1" with no city chosen), getJSONArray throws, groups stays null and
        // no picker appears.
        if(addressData!=null)
        {
            String[] groups = null;
            try {
                JSONArray array = null;
                if(index == 0)
                {
                	array = addressData.getJSONArray("0");
                
                }else if(index ==1)
                {
                	array = addressData.getJSONArray(String.valueOf(provinceId));
                
                }else{
                    array = addressData.getJSONArray(String.valueOf(cityId));
                }
                
                if(array!=null)
                {
                	groups = new String[array.length()];  
                    for(int i=0;i<array.length();i++)
                    {
                        groups[i] = array.getJSONObject(i).getString("dName");
                    }  
                }
             
            } catch (JSONException e) {
                e.printStackTrace();
            } 
            
            if(groups!=null)
            {
                AlertDialog myDialog = new AlertDialog.Builder(this)
                .setTitle("请选择")
                .setItems(groups, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        try
                        {
                        	// Picking a province clears city and county, and picking a city clears
                        	// county, so the lower levels never keep ids from another parent.
                        	if(index == 0)
                            {
                        		cityId = -1;
                        		countyId =-1;
                        		// which is looked up again in the same array the names came from,
                        		// so the chosen row gives both its did and its dName.
                        		provinceId = addressData.getJSONArray("0").getJSONObject(which).getInt("did");
                        		provinceTextView.setText(addressData.getJSONArray("0").getJSONObject(which).getString("dName"));
                        		cityTextView.setText("");
                        		countyTextView.setText("");
                        		
                            }else if(index ==1)
                            {
                            	countyId = -1;
                            	cityId = addressData.getJSONArray(String.valueOf(provinceId)).getJSONObject(which).getInt("did");
                            	cityTextView.setText(addressData.getJSONArray(String.valueOf(provinceId)).getJSONObject(which).getString("dName"));
                            	countyTextView.setText("");
                            	
                            }else{
                            	
                            	countyId = addressData.getJSONArray(String.valueOf(cityId)).getJSONObject(which).getInt("did");
                            	countyTextView.setText(addressData.getJSONArray(String.valueOf(cityId)).getJSONObject(which).getString("dName"));
                            }
                        	
                        	
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
                myDialog.show();
            }
        }
    }


	
	@Override
	public void onClick(View v)
	{
		// Sends each district field to DialogShow with its level; clicks from any other view are
		// ignored.
		switch (v.getId())
		{
		case R.id.province:
			DialogShow(0);
			break;
		case R.id.city:
			DialogShow(1);
			break;
		case R.id.county:
			DialogShow(2);
			break;
		}
		
	}
	
	/**
	 * Shows schoolArray rows with a name and address, each with a button that starts the class
	 * application for that school.
	 */
	private class ListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;    
        public ListAdapter(Context context)
        {    
            this.mInflater = LayoutInflater.from(context);      
        } 

        @Override
        public int getCount() 
        {
            // Row count follows schoolArray, which each search replaces before calling
            // notifyDataSetChanged.
            return schoolArray==null ? 0 : schoolArray.length();
        }

        @Override
        public Object getItem(int position)
        {
        	try {
				// Returns null instead of throwing when the position is out of range or the lookup
				// fails.
				return schoolArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
        }
        
        @Override
        public long getItemId(int position) 
        {
        	// Positions double as ids.
        	return position;
        }
        
        /**
         * View holder kept in the row's tag, so recycled rows skip findViewById.
         */
        public final class InnerItem 
    	{    
    		public TextView address;
    		public TextView title;
    		public Button request;
    		
    	} 
        
		@Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {  
    		final InnerItem innerItem;
            if (convertView == null) 
            {
            	innerItem = new InnerItem();
                convertView = mInflater.inflate(R.layout.adapter_search_kindergarten, null);
                
                innerItem.address = (TextView)convertView.findViewById(R.id.address);
                innerItem.title = (TextView)convertView.findViewById(R.id.title);
                innerItem.request = (Button)convertView.findViewById(R.id.request);
                // The listener is attached once per inflated row, so it reads the position from
                // the button tag set on every bind instead of capturing a position.
                innerItem.request.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                    	// For example, a recycled row rebound to position 4 has tag 4, so the
                    	// click loads classes for the scid of schoolArray item 4.
                    	int index = Integer.valueOf(v.getTag().toString());
                    	JSONObject obj = (JSONObject)getItem(index);
                    	try {
							doGetClassList(obj.getInt("scid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                });
                convertView.setTag(innerItem);
            }else
            {
                innerItem = (InnerItem)convertView.getTag();
            }
            
            JSONObject obj = (JSONObject)getItem(position);
            // Set on every bind, recycled rows included, which keeps the click handler pointing at
            // the item now shown.
            innerItem.request.setTag(position);
            // A null item leaves whatever text the recycled row already showed.
            if(obj != null)
            {
            	try {
					innerItem.title.setText(obj.getString("name"));
					innerItem.address.setText(obj.getString("address"));
				}catch (JSONException e) {
					e.printStackTrace();
				}
            	
              
            }  
            
            return convertView;
        } 
       
	}
}
