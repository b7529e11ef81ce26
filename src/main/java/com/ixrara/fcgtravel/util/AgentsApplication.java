/*
 * Runs once per process at startup, works out whether the current process is the app's main one,
 * and only there creates the plugin and starts the Baidu map manager, whose listener reports key
 * and network failures with toasts. It also holds the logged-in user and a push address, which
 * other code sets and reads as plain fields that start as null.
 */
package com.ixrara.fcgtravel.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.ixrara.fcgtravel.bean.LoginUser;

/**
 * Application类
 *
 */
public class AgentsApplication extends FrontiaApplication {

    private final static String TAG = AgentsApplication.class.getSimpleName();

    private BMapManager mapManager = null;
    private AgentsPlugin plugin;
    private LoginUser loginUser;
    private String pushUrl;   //推送地址

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = null;
        int pid = android.os.Process.myPid();
        boolean isMain = false;
        ActivityManager mActivityManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this process by matching its pid. The name is recorded even when the process is
        // not the main one, so the log line below shows which process started.
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                // The main process is named after the package. A secondary process named like
                // "package:remote" does not match, so isMain stays false there and no plugin or
                // map manager is created in it.
                if (appProcess.processName.equalsIgnoreCase(getPackageName())) {
                    isMain = true;
                    break;
                }
            }
        }
        Log.d(TAG, "processName=" + processName + ",AgentsApplication.onCreate()");

        // 仅在主进程中初始化插件和地图
        if (isMain) {
            plugin = new AgentsPlugin(getApplicationContext());

            if (mapManager == null) {
                mapManager = new BMapManager(this);
                // The listener's callbacks show toasts with the application context, so a toast
                // can appear whichever screen is in front.
                mapManager.init("YOUR_BAIDU_MAP_KEY", new MKGeneralListener() {
                    @Override
                    public void onGetPermissionState(int iError) {
                        // 300: 授权失败
                        if (iError == 300) {
                            //授权Key错误：
                            Toast.makeText(AgentsApplication.this,
                                    "百度地图密钥错误！", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "百度地图密钥错误！");
                        }
                    }

                    @Override
                    public void onGetNetworkState(int iError) {
                        // 2: 网络连接错误
                        if (iError == 2) {
                            Toast.makeText(AgentsApplication.this, "您的网络出错啦！",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns null in any process other than the main one, because onCreate only creates the
     * plugin there; the same holds for getMapManager.
     */
    public AgentsPlugin getPlugin() {
        return plugin;
    }

    public BMapManager getMapManager() {
        return mapManager;
    }

    public LoginUser getLoginUser() {
        return loginUser;
    }

    public void setLoginUser(LoginUser loginUser) {
        this.loginUser = loginUser;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }
}
