/*
 * Connects a game's account, payment, role-report and exit requests to the UC game SDK, and
 * reports each outcome through methods inherited from BasePlatformState such as onInitFinish,
 * onLoginFinish, onPayFinish and onLeavePlatform. One eager instance holds the Unity activity and
 * the GameParamInfo that init builds. init has to run first: it reads the orientation and the cp,
 * game and server ids from metadata, registers a logout listener and starts SDK initialization.
 * init, deinit, login and keyback post their SDK calls to the activity's UI thread, while logout,
 * sendRoleInfor, userCenter and pay call the SDK on whatever thread invokes them.
 */
package com.lk.sdk;

import android.app.Activity;
import android.util.Log;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;

import org.json.JSONObject;

public class PlatformState extends BasePlatformState{

    public static final String TAG = "lk_sdk_uc";
	/**
	 * The instance is created when the class initializes, and that is when mActivity is read. The
	 * class must therefore first load after Unity has set its current activity; otherwise
	 * mActivity stays null and every method that posts to it fails.
	 */
	private static final PlatformState _instance = new PlatformState();
	
	public static PlatformState getInstance() {
		return _instance;
	}

    /**
     * Read once when the instance is created; later changes to UnityPlayer.currentActivity are not
     * seen here.
     */
    private Activity mActivity = UnityPlayer.currentActivity;
    /**
     * Stays null until init's UI-thread runnable builds it, then it is handed to initSDK.
     */
    private GameParamInfo mInfo;

	/**
	 * Returns at once because all the work runs later on the UI thread; the result comes later as
	 * onInitFinish or onLeavePlatform. login's callback also calls this again when the status is
	 * -10.
	 */
	public void init() {
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "init!");

                // The comparison ignores case, so "Portrait" or "PORTRAIT" selects portrait and
                // any other value selects landscape; the orientation is set before initSDK runs.
                if (getMetaDataByKey(mActivity, "LK_Orientation").equalsIgnoreCase("portrait")) {
                    UCGameSDK.defaultSDK().setOrientation(UCOrientation.PORTRAIT);
                } else {
                    UCGameSDK.defaultSDK().setOrientation(UCOrientation.LANDSCAPE);
                }

                String cpid = getMetaDataByKey(mActivity, "cpid");
                String gameid = getMetaDataByKey(mActivity, "gameid");
                String serverid = getMetaDataByKey(mActivity, "serverid");

                mInfo = new GameParamInfo();
                // Integer.valueOf throws NumberFormatException for text that is not a number.
                // These parses sit before the try block below, so such an exception leaves the
                // runnable without reaching onLeavePlatform.
                mInfo.setCpId(Integer.valueOf(cpid));
                mInfo.setGameId(Integer.valueOf(gameid));
                mInfo.setServerId(Integer.valueOf(serverid));
                Log.d(TAG, "cpid=" + cpid);
                Log.d(TAG, "gameid=" + gameid);
                Log.d(TAG, "serverid=" + serverid);

                UCGameSDK.defaultSDK().setLoginUISwitch(UCLoginFaceType.USE_WIDGET);

                try {
                    // 注销登录的监听
                    UCGameSDK.defaultSDK().setLogoutNotifyListener(new UCCallbackListener<String>() {
                        @Override
                        public void callback(int statuscode, String data) {
                            // The status code and data are ignored, so every notification from the
                            // SDK becomes onLogoutFinish.
                            onLogoutFinish();
                        }
                    });


                    UCGameSDK.defaultSDK().initSDK(mActivity, UCLogLevel.DEBUG, false, mInfo, new UCCallbackListener<String>() {
                        @Override
                        public void callback(int code, String msg) {
                            // The outcome arrives asynchronously. Code 0 calls onInitFinish; every
                            // other code, -100 included, calls onLeavePlatform, so the -100 case
                            // and default behave the same.
                            switch (code) {
                                case -100:
                                    onLeavePlatform();
                                    break;

                                case 0:
                                    // 初始化成功
                                    onInitFinish();
                                    break;

                                default:
                                    onLeavePlatform();
                                    break;
                            }
                        }
                    });


                } catch (Exception exp) {
                    // Any exception thrown while registering the listener or starting initSDK,
                    // including the SDK's null-listener exception, ends the session through
                    // onLeavePlatform.
                    onLeavePlatform();
                    exp.printStackTrace();
                }
            }
        });
	}

    /**
     * Destroys the float button that a successful login created, then runs the same SDK exit flow
     * as keyback, both on the UI thread.
     */
    public void deinit() {
        Log.d(TAG, "exit!");

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                UCGameSDK.defaultSDK().destoryFloatButton(mActivity);
                ucSdkExit();
            }
        });
    }

	/**
	 * Builds the result listener on the caller's thread and starts the SDK login on the UI thread.
	 * Status -10 runs init again, status 0 shows the float button and reports the session id, and
	 * any other status produces no callback.
	 */
	public void login() {
		Log.d(TAG, "login!");
        UCCallbackListener<String> loginCallbackListener = new UCCallbackListener<String>() {
            @Override
            public void callback(int statuscode, String data) {
                switch (statuscode) {
                    case -10:
                        // 重新执行初始化
                        init();
                        break;

                    case 0:
                        // 登录成功
                        try {
                            // 创建并显示浮动按钮
                            UCGameSDK.defaultSDK().createFloatButton(mActivity, new UCCallbackListener<String>() {
                                @Override
                                public void callback(int statuscode, String data) {

                                }
                            });
                            // A failure to create or show the button is only logged, and the login
                            // is still reported below.
                            UCGameSDK.defaultSDK().showFloatButton(mActivity, 100, 0, true);
                        } catch (UCCallbackListenerNullException e) {
                            e.printStackTrace();
                        } catch (UCFloatButtonCreateException e) {
                            e.printStackTrace();
                        }

                        // Read from the SDK after a successful login and passed to onLoginFinish
                        // together with the platform tag "uc".
                        String sid = UCGameSDK.defaultSDK().getSid();

                        onLoginFinish("uc", sid);
                        break;
                }
            }
        };

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    UCGameSDK.defaultSDK().login(mActivity, loginCallbackListener);
                } catch (UCCallbackListenerNullException e) {
                    e.printStackTrace();
                }
            }
        });

	}

	/**
	 * Runs the SDK logout on the caller's thread. Completion is reported only through the listener
	 * that init registered, which calls onLogoutFinish.
	 */
	public void logout() {
		Log.d(TAG, "Logout!");
        try {
            UCGameSDK.defaultSDK().logout();
        } catch (UCCallbackListenerNullException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Same exit flow as deinit, but it leaves the float button in place.
	 */
	public void keyback() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ucSdkExit();
            }
        });
	}
	
	/**
	 * userinfor must be a JSON object with roleId, a URL-encoded roleName, roleLevel and
	 * serverName. These are mapped to the SDK keys roleId, roleName, roleLevel, zoneId and
	 * zoneName, with serverid used as zoneId. Null or empty input sends nothing, and malformed
	 * JSON or a failed decode is only logged.
	 */
	public void sendRoleInfor(String serverid, String userinfor) {
		
		try {
			if (userinfor != null && userinfor.length() > 0) {
				JSONObject jsonObject = new JSONObject(userinfor);
				JSONObject jsonExData = new JSONObject();
                // optString gives an empty string for a missing key, so absent fields are sent
                // empty instead of failing. URLDecoder also turns '+' into a space, so
                // "Knight+One" becomes "Knight One".
                String roleName = URLDecoder.decode(jsonObject.optString("roleName"), "utf-8");
				Log.i(TAG,"登陆统计：" + jsonObject.optString("roleId") + ":" + roleName + ":" + jsonObject.optString("roleLevel") + ":" + serverid + ":" + jsonObject.optString("serverName"));
				jsonExData.put("roleId", jsonObject.optString("roleId"));
				jsonExData.put("roleName", roleName);
				jsonExData.put("roleLevel", jsonObject.optString("roleLevel"));
				jsonExData.put("zoneId", serverid);
				jsonExData.put("zoneName", jsonObject.optString("serverName"));
				Log.i(TAG, "开始发送橘色信息");
				
				// The data is submitted under the "loginGameRole" type, and any exception the SDK
				// throws is caught and logged below.
				UCGameSDK.defaultSDK().submitExtendData("loginGameRole", jsonExData); 
				
				Log.i(TAG, "完成发送橘色信息");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	// 退出SDK，仅在返回-702时离开平台
	private void ucSdkExit() {
		// Status -703 has an empty branch, so it behaves like every other code except -702 and
		// produces no callback.
		UCGameSDK.defaultSDK().exitSDK(mActivity, new UCCallbackListener<String>() {
			
			@Override
			public void callback(int statuscode, String data) {
				if (-703 == statuscode) {
					 
				} else if (-702 == statuscode) {
					onLeavePlatform();
				}
			}
		});
	}
	/**
	 * Opens the SDK user center with the application context, on the caller's thread. Status -10
	 * is ignored, -11 starts login, 0 reports onUserCenter, and other codes are dropped.
	 */
	public void userCenter() {
		Log.d(TAG, "userCenter!");
        try {
        	
        	UCGameSDK.defaultSDK().enterUserCenter(mActivity.getApplicationContext(),new UCCallbackListener<String>(){
    		    

        		@Override
        		public void callback(int statuscode, String data){
        			switch(statuscode){
        			    case -10:
        					break;
						case -11:
							login();
							break;
						case 0:
							// 入口展示
							onUserCenter();
							break;
        			}
        		}
        	});
		} catch (UCCallbackListenerNullException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a PaymentInfo from the amount, customInfo and role fields parsed from ext, then calls
	 * the SDK pay on the caller's thread. Status 0 with an order reports SUCCESS, status 0 without
	 * an order reports nothing, -11 starts login with no pay result, and any other code reports
	 * FAILED.
	 */
	public void pay(boolean allowContinuousPay, float amount, String customInfo, String ext) {
        Log.i(TAG,"amount:"+amount);
        Log.i(TAG,"ext:"+ext);
        Log.i(TAG,"customInfo:"+customInfo);
		try {
            // The role fields stay empty when ext is null or empty, and the payment still goes
            // ahead without role data.
            String roleId = "";
            String roleName = "";
            String roleLevel = "";
			if (ext != null && ext.length() > 0) {
                JSONObject jsonObject = new JSONObject(ext);
                roleId = jsonObject.optString("roleId");
                // The name arrives URL-encoded; for example "Knight%20One" decodes to "Knight
                // One". A malformed escape throws and falls to the outer catch, which reports
                // FAILED.
                roleName = URLDecoder.decode(jsonObject.optString("roleName"), "utf-8");
                roleLevel = jsonObject.optString("roleLevel");
				Log.i(TAG,"uc 支付角色信息："+roleId +":"+roleName  +":"+roleLevel );
			}

            //充值参数:
            PaymentInfo payInfo = new PaymentInfo();
            payInfo.setAllowContinuousPay(allowContinuousPay);
            payInfo.setAmount(amount); //订单总金额
		    payInfo.setRoleId(roleId); //当前登录的角色id
            payInfo.setRoleName(roleName); //当前登录的角色名
            payInfo.setGrade(roleLevel); //玩家角色等级
            payInfo.setCustomInfo(customInfo); //自定义扩展信息
            Log.d(TAG, "amount=" + amount);
            Log.d(TAG, "customInfo=" + customInfo);

            try {
                UCGameSDK.defaultSDK().pay(mActivity.getApplicationContext(), payInfo, new UCCallbackListener<OrderInfo>() {

                    @Override
                    public void callback(int statuscode, OrderInfo orderInfo) {
                        switch(statuscode){
                            case -11:
                                /**未登录时重新登录*/
                                login();
                                break;
                            case 0:
                                /**成功返回支付信息*/
                                if(orderInfo != null){
                                    onPayFinish(PAY_STATUS.SUCCESS);
                                }
                                break;
                            default:
                                onPayFinish(PAY_STATUS.FAILED);
                                break;
                        }
                    }
                });
            } catch (Exception e) {
                // An exception thrown by the SDK pay call reports FAILED here, and the listener
                // above never runs.
                e.printStackTrace();
                onPayFinish(PAY_STATUS.FAILED);
            }

		} catch (Exception e) {
			e.printStackTrace();
			onPayFinish(PAY_STATUS.FAILED);
		}
	}

}
