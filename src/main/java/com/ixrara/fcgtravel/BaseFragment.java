/*
 * Common base for the app's fragments. It ties each fragment to the MainActivity it is attached
 * to, through a navigation history stack shared by all of them. onResume pushes the fragment onto
 * that stack, or resets the stack for root pages, and goBack pops it to pick the previous
 * fragment. It also animates the main footer bar in and out, swaps fragments in the shared
 * container, records page start and end for analytics, and launches Baidu turn-by-turn navigation
 * after a coordinate conversion.
 */
package com.ixrara.fcgtravel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;

import com.baidu.navisdk.BaiduNaviManager;
import com.ixrara.fcgtravel.bean.LoginUser;
import com.ixrara.fcgtravel.util.AgentsApplication;
import com.ixrara.fcgtravel.util.AgentsPlugin;
import com.ixrara.xytravel.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Stack;

import org.apache.cordova.CordovaWebView;

public class BaseFragment extends Fragment {
	private static final String TAG = BaseFragment.class.getSimpleName();
	protected boolean isInit = false;
	protected View mView = null;
	protected int menuHeight = 28;
	protected Dialog menuDialog = null;
	protected Dialog smenuDialog = null;
	/**
	 * Handler created on the thread that constructs the fragment. hideBottom, showBottom and
	 * subclasses post UI work through it.
	 */
	protected Handler handler = new Handler();
	protected Object obj;
	protected int objId;
	private boolean addHistory = true;
	protected Resources mResources;
	protected MainActivity mainActivity;
	/**
	 * The stack object that MainActivity returns, so every attached fragment edits the same
	 * history. It stays null when the host is not a MainActivity.
	 */
	protected Stack<Fragment> historyMap;
	private RadioGroup bottom;
	private boolean root;
	/**
	 * When set, goBack returns this fragment instead of the history top.
	 */
	private Fragment topFragment;
	
	public boolean isRoot() {
		return root;
	}
	public void setRoot(boolean root) {
		this.root = root;
	}
	public boolean isAddHistory() {
		return addHistory;
	}
	public void setAddHistory(boolean addHistory) {
		this.addHistory = addHistory;
	}
	public int getObjId() {
		return objId;
	}
	public void setObjId(int objId) {
		this.objId = objId;
	}
	public Object getObj() {
		return obj;
	}
	public void setObj(Object obj) {
		this.obj = obj;
	}
	
	public AgentsPlugin getPlugin(){
		return getApplication().getPlugin();
	}
	public LoginUser getLoginUser(){
		return getApplication().getLoginUser();
	}
	public AgentsApplication getApplication(){
		// Returns null while detached. getPlugin and getLoginUser dereference this result, so they
		// need an attached activity.
		return getActivity()!=null?(AgentsApplication)getActivity().getApplication():null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof MainActivity){
			mainActivity = (MainActivity)activity;
			historyMap = mainActivity.getHistoryMap();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mView!=null&&mainActivity!=null){
			mResources = getResources();
		}
	}
	
	public void hideBottom(){
		// Posted so the change runs on a later turn of the message loop. It needs mainActivity and
		// mView to be set by then.
		handler.post(new Runnable() {
			@Override
			public void run() {
				bottom = (RadioGroup) mainActivity.findViewById(R.id.radioGroup_main_footer);
				// Acts only when the footer is currently shown, so repeated calls do not replay
				// the animation.
				if(bottom.isShown()){
					Animation hideTranslate = AnimationUtils.loadAnimation(mView.getContext(),R.anim.bottom_hide);
					bottom.setAnimation(hideTranslate);
					bottom.setVisibility(View.GONE);
					
					CordovaWebView webView =  (CordovaWebView) mView.findViewById(R.id.tutorialView);
					//参数为 父对象Layout名称Params
					if(webView!=null){
						// The cast requires the web view's parent to be a LinearLayout. A margin
						// of 0 lets the page fill the space the footer gave up.
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams )webView .getLayoutParams(); 
						layoutParams.bottomMargin = 0;
						webView.setLayoutParams(layoutParams);
					}
				}
			}
		});
	}
	
	public void showBottom(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				bottom = (RadioGroup) mainActivity.findViewById(R.id.radioGroup_main_footer);
				if(!bottom.isShown()){
					Animation showTranslate = AnimationUtils.loadAnimation(mView.getContext(),R.anim.bottom_show);
					bottom.setAnimation(showTranslate);
					bottom.setVisibility(View.VISIBLE);
					
					CordovaWebView webView =  (CordovaWebView) mView.findViewById(R.id.tutorialView);
					//参数为 父对象Layout名称Params
					if(webView!=null){
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams )webView .getLayoutParams(); 
						// Restores a bottom margin equal to the px53 dimension, so the page sits
						// above the visible footer.
						layoutParams.bottomMargin = mView.getResources().getDimensionPixelOffset(R.dimen.px53);
						webView.setLayoutParams(layoutParams);
					}
				}
			}
		});
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, this.getClass().getName() + ".onStart()");
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		Log.e(TAG, this.getClass().getName() + ".onResume()");
		if(historyMap!=null){
			// A root page clears the stack and is then pushed as its only entry. A non-root page
			// is pushed only if it is absent and addHistory is true, so a fragment is never pushed
			// twice.
			if (!historyMap.contains(this) || root ) { // 不在历史记录 或者 是根页面
                if (root) {
                    historyMap.clear(); // 清空
                }
                if (!historyMap.contains(this) && (root || addHistory)){
                	historyMap.push(this);
                }                   
            }
		}
    }

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
	}
	
	/**
	 * 转换图片名称数组到ResouceID数组
	 * @param names
	 * @return
	 */
	public int[] namesToIds(String[] names){
		// A null array yields null. getIdentifier returns 0 for any name with no matching
		// drawable.
		int[] ids = null;
		if(names != null){
			ids = new int[names.length];
			for(int i=0;i<names.length;i++){
				ids[i] = this.getResources().getIdentifier(names[i], "drawable", this.getActivity().getPackageName());
			}
		}
		return ids;
	}
	
	@Override
	public void onStop() {
		Log.e(TAG, this.getClass().getName() + ".onStop()");
		super.onStop();
	}

	
	public boolean canBack(){
		return false;
	}
	
	public Fragment goBack(){
		Fragment fragment = null;
		if(historyMap != null && !historyMap.isEmpty()){
			// Removes this fragment wherever it sits in the stack. The new top, if any, becomes
			// the previous page.
			historyMap.remove(this);
			if(!historyMap.isEmpty()){
				fragment = historyMap.peek();
			}
		}
		// topFragment overrides the history result even when the stack is empty or missing.
		if(topFragment!=null){
			fragment = topFragment;
		}
		return fragment;
	}
	
	
	
	public String getString(String str){
		String result = "";
		// Treats null, "" and the literal text "null" alike, returning "" for each.
		if(str!=null&&str.length()>0&&!str.equals("null")){
			result = str;
		}
		return result;
	}
	
	/**
	 * 打开新的Fragment
	 * @param fragment
	 * @param isBack
	 */
	public void startFragment(Fragment fragment,boolean isBack){
		FragmentManager fm = this.getFragmentManager();
		// isBack chooses the back animation set. Both branches replace whatever is in
		// fragment_container and commit at once.
		if(!isBack){
			fm.beginTransaction()
			  .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit,R.anim.fragment_enter, R.anim.fragment_exit)
			  .replace(R.id.fragment_container, fragment).commit();
		}else{
			fm.beginTransaction()
			  .setCustomAnimations(R.anim.fragment_back_enter, R.anim.fragment_back_exit,R.anim.fragment_back_enter, R.anim.fragment_back_exit)
			  .replace(R.id.fragment_container, fragment).commit();
		}
		
	}
	
	/**
	 * 根据资源文件中定义的值 获取int
	 * @param context
	 * @param id
	 * @return
	 */
	public int getIntFormResources(Context context,int id){
		// Converts a dimension from pixels back to density-independent units, truncated. For
		// example, 48 px at density 2.0 gives 24.
		return (int) (context.getResources().getDimension(id)/ context.getResources().getDisplayMetrics().density);
	}
	
	public SimpleAdapter getMenuAdapter(String[] menuNameArray, int[] imageResourceArray) {
		// Base default with no menu. Callers get null unless a subclass overrides this.
		return null;
	}
	
	/**
	 * Frequency factor for the sine and cosine corrections in bd_decrypt.
	 */
	private double x_pi = 52.35987755982988;
	
	/**
	 * 开始导航
	 * @param sX
	 * @param sY
	 * @param sName
	 * @param eX
	 * @param eY
	 * @param eName
	 */
	protected void startNavi(double sX,double sY,String sName,double eX,double eY,String eName){
		Log.e(TAG,"sX="+sX+",sY="+sY+",eX="+eX+",eY="+eY+",mainActivity="+mainActivity);
		// 起点终点坐标转换
		double[] start = bd_decrypt(sX, sY);
		double[] end = bd_decrypt(eX, eY);
		BaiduNaviManager.getInstance().launchNavigator(mainActivity, start[1], start[0], sName, end[1], end[0], eName, 2, true, 1,new BaiduNaviManager.OnStartNavigationListener() {
					
					@Override
					public void onJumpToNavigator(Bundle configParams) {
						Log.e(TAG,"configParams="+configParams);
						// The navigator hands over its configuration bundle, and these extras
						// start BNavigatorActivity.
						Intent intent = new Intent(mView.getContext(), BNavigatorActivity.class);
						intent.putExtras(configParams);
						startActivity(intent);
					}
					
					@Override
					public void onJumpToDownloader() {
					}
		});	
		
	}
	
	
	public Fragment getTopFragment() {
		return topFragment;
	}
	public void setTopFragment(Fragment topFragment) {
		this.topFragment = topFragment;
	}
	/**
     * 百度坐标转国测坐标
     */
    private double[] bd_decrypt(double bd_lat, double bd_lon)
    {
        // Subtracts fixed offsets from longitude and latitude, then applies small sine and cosine
        // corrections to the radius and angle. Finally it converts back to Cartesian form: index 0
        // holds the longitude component and index 1 the latitude component.
        double[] gg = new double[2];
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        gg[0] = z * Math.cos(theta);
        gg[1] = z * Math.sin(theta);
        return gg;
    }
}
