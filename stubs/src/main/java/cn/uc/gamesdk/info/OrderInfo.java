// Stand-in for the UC game SDK (not rebuilt): see UCGameSDK.
package cn.uc.gamesdk.info;

public class OrderInfo {

    public final String orderId;

    public OrderInfo(String orderId) {
        this.orderId = orderId;
    }
}
