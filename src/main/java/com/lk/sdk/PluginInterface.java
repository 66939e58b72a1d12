/*
 * Sends the generic plugin calls declared by BasePluginInterface to the PlatformState singleton
 * and drops the arguments the UC flow does not use. Only pay and enterGame pass data on: pay turns
 * the amount text into a float and forwards customInfo and ext, and enterGame forwards the server
 * id and the role JSON.
 */
package com.lk.sdk;

public class PluginInterface extends BasePluginInterface<PlatformState> {


    private static PluginInterface instance = null;
    public static PluginInterface getInstance() {
        if (instance == null) {
            instance = new PluginInterface();
        }
        return instance;
    }

    @Override
	public void deinit() {
		PlatformState.getInstance().deinit();
	}

	@Override
	public void logout(String useless) {
		PlatformState.getInstance().logout();
	}

	@Override
	public void pay(String orderID, String amount, String customInfo, String productName, String productDesc, String productID, String rate, String notifyURL, String ext) {
		// Float.valueOf turns "6.00" into 6.0f but throws for text that is not a number, and that
		// happens before PlatformState.pay's own catch. Continuous pay is always false.
		PlatformState.getInstance().pay(false, Float.valueOf(amount), customInfo, ext);
	}

	@Override
	public void userCenter(String useless) {
		PlatformState.getInstance().userCenter();
	}

	@Override
	public void enterGame(String serverID, String json) {
		PlatformState.getInstance().sendRoleInfor(serverID, json);
	}

	@Override
	protected void onInit(String info) {
		PlatformState.getInstance().init();
	}

	@Override
	public void login(String json) {
		PlatformState.getInstance().login();
	}
}
