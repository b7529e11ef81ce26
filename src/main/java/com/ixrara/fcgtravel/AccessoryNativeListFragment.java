/*
 * Shows a native list of places taken from the inherited obj, which must be a JSONArray. Each row
 * has a button that starts navigation and an icon that places a call. getData copies the array
 * into the map list that backs a SimpleAdapter, and onActivityCreated binds that adapter to the
 * list view. A scroll listener asks for another page when the user stops at the bottom. onStart
 * and onStop hide and restore the main footer bar through the BaseFragment helpers.
 */
package com.ixrara.fcgtravel;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrara.fcgtravel.util.AgentsPlugin;
import com.ixrara.xytravel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessoryNativeListFragment extends BaseFragment{
	private static final String TAG = AccessoryNativeListFragment.class.getSimpleName();
	/**
	 * One-based page counter that the scroll listener compares with maxPage. It is reset to 1 each
	 * time the activity is created.
	 */
	private Integer page = 1;
	private SimpleAdapter simpleAdapter;
	/**
	 * Backing list that the adapter shares, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<Map<String, Object>> data;
	/**
	 * One past the index of the last visible row, updated on every scroll callback.
	 */
	private int lastItem;
	/**
	 * True while a load requested by scrolling is pending. Only the posted runnable in
	 * onActivityCreated sets it back to false.
	 */
	private boolean readState;
	private AgentsPlugin plugin;
	private int maxPage;
	private boolean isShow = false;
	private String address;
	private String phoneNum;
	private Toast toast;
	/**
	 * Start coordinates for navigation, taken as latitude and longitude. They are 0.0 until
	 * something assigns these public fields.
	 */
	public double latitude;
	public double longitude;
    @SuppressLint("InlinedApi") @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); 
        Log.d(TAG,"onActivityCreated...");
        // The adapter and data list are built once per instance, so a recreated view reuses the
        // same adapter and rows.
        if(!isInit){ 
        	isInit = true;
	        plugin = super.getPlugin();
	        data = new ArrayList<Map<String, Object>>();
	        simpleAdapter = new SimpleAdapter(mView.getContext(), data, R.layout.search_item, 
	        		new String[]{"name", "address"}, new int[]{R.id.search_name, R.id.search_address}){
	        	        	@Override
	        			    public View getView(final int position, View view, ViewGroup parent) {
	        			        // The parent SimpleAdapter fills the name and address text views.
	        			        // This override then attaches fresh click listeners that capture
	        			        // the map for this position.
	        			        View itemview = super.getView(position, view, parent);
	        			        if(itemview != null && data != null && data.size() > 0){
	        			        	final Map<String, Object> itemMap = data.get(position);
	        			        	if(itemMap != null){
	        				            //获取列表中的按钮控件
	        			        		TextView comehereView = (TextView)itemview.findViewById(R.id.search_comehere);
	        			        		comehereView.setOnClickListener(new View.OnClickListener() {
	        							
	        			        			@Override
	        			        			public void onClick(View v) {
	        			        				// address and phoneNum are fields rather than
	        			        				// locals, so a row without a string value reuses
	        			        				// whatever the last clicked row stored.
	        			        				if(itemMap.get("address")!=null&&itemMap.get("address") instanceof String){
	        			    						address = (String)itemMap.get("address");
	        			    					}
	        			        				if(address!=null&&!TextUtils.isEmpty(address))
	        			        				{
	        			        					Log.d(TAG,"address...."+address);
	        			        					Log.d(TAG,"latitude1...."+latitude);
	        			        					Log.d(TAG,"longitude1...."+longitude);
	        			        					Log.d(TAG,"latitude2...."+new Double(itemMap.get("latitude").toString()));
	        			        					Log.d(TAG,"longitude2...."+new Double(itemMap.get("longitude").toString()));
	        			        					// The end point is the row's latitude and longitude,
	        			        					// parsed back from the Double values that getData
	        			        					// stored. The end name is the address when it is
	        			        					// non-empty and a fixed label otherwise.
	        			        					startNavi(latitude,longitude,"我的位置",new Double(itemMap.get("latitude").toString()),new Double(itemMap.get("longitude").toString()),address);
	        			        					
	        			        				}else
	        			        				{
	        			        					startNavi(latitude,longitude,"我的位置",new Double(itemMap.get("latitude").toString()),new Double(itemMap.get("longitude").toString()),"终点");  
	        			        				}
	        			        			}
	        			        		});
	        			        	    ImageView phoneView = (ImageView)itemview.findViewById(R.id.search_phone);
	        			        	    phoneView.setOnClickListener(new View.OnClickListener(){

	        							@Override
	        							public void onClick(View v) {
	        								// A non-empty number goes to the plugin's call method.
	        								// Otherwise a short "no number" toast is shown and
	        								// kept in the toast field.
	        								if(itemMap.get("phoneNum")!=null&&itemMap.get("phoneNum") instanceof String){
	        			    						phoneNum = (String)itemMap.get("phoneNum");
	        			    					}
	        								Log.d(TAG, "View...."+v);
	        								if(phoneNum!=null&&!TextUtils.isEmpty(phoneNum))
	        								{
	        									Log.d(TAG, "phoneNum...."+phoneNum);
	        									plugin.call(phoneNum);
	        								}else
	        								{
	        									Log.d(TAG, "phoneNum....暂无号码");
	        									toast = Toast.makeText(mView.getContext(), "暂无号码", Toast.LENGTH_SHORT);
	        									toast.show();
	        								}
	        			        	    	
	        							}
	        			        	    	
	        			        	    });
	        			        	}
	        			        }
	        			        return itemview;
	        			    }
	        };
        }
        // Rows are loaded only when an object was supplied. The adapter refresh is posted, so it
        // runs after this method returns, and the same post clears readState.
        if(obj!=null){
        getData();
        handler.post(new Runnable() {
    		
    		@Override
    		public void run() {
    			readState = false; 
    			simpleAdapter.notifyDataSetChanged();
    		}
    	});
        }
        page = 1;
        ListView listView = (ListView)mView.findViewById(R.id.accessory_list);
        listView.setDivider(null);
        
       
        listView.setAdapter(simpleAdapter);
        // Allows one extra scroll-triggered load beyond page 1, because the check requires page <
        // maxPage.
        maxPage = 2;
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
               public void onScrollStateChanged(AbsListView view, int scrollState) {
                   // A load starts only when scrolling stops with the bottom row visible and no
                   // load is pending. Example: 10 rows, firstVisibleItem 4 and visibleItemCount 6
                   // give lastItem 10, which equals data.size(), so page goes from 1 to 2 and
                   // getData runs again.
                   if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItem == data.size() && readState == false && page.intValue() < maxPage) {
                	   readState = true;
                	   page++;
                	   getData();
                   }
               }
               public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                   lastItem = firstVisibleItem + visibleItemCount;
           }
       });
       listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
           }
           
       });
    }
    
    /**
	 * 加载数据
	 */
    private void getData(){
    	// getData rebuilds data from the whole of obj and does not use page. A null obj leaves the
    	// list untouched, and an empty array leaves it cleared.
    	if(obj!=null)
    	{
	    	JSONArray array = (JSONArray)obj;
	    	data.clear();
	    	if(array!=null&&array.length()>0){
	    		for (int i = 0; i < array.length(); i++) {
	    			// Each element becomes one row map under the keys that the adapter and click
	    			// handlers read: name, address, latitude, longitude and phoneNum.
	    			JSONObject place = array.optJSONObject(i);
	               	Map<String,Object> map=new HashMap<String,Object>();
	               	map.put("name", place.optString("name"));
	               	map.put("address", place.optString("address"));
	               	// optDouble yields NaN when the key is absent, and that NaN later reaches
	               	// startNavi.
	               	map.put("latitude", place.optDouble("latitude"));
	               	map.put("longitude", place.optDouble("longitude"));
	               	map.put("phoneNum", place.optString("phoneNum"));
	               	data.add(map);
	    		}
	    	}
    	}
    }
    
    @Override
	public void onStart() {
		this.hideBottom();
		isShow = false;
		super.onStart();
	}

	@Override
	public void onStop() { 
		if(!isShow) this.showBottom();
		super.onStop();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mView must be set here, because onActivityCreated and the footer helpers look up views
		// through it.
		mView = inflater.inflate(R.layout.accessory_list, container, false);
		
		return mView;
	}
	
}
