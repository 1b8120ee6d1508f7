/*
 * Integer codes posted as Message.what to the game's login and payment handlers; Sdk sends
 * INIT_SDK_COMPLETE, LOGIN_SUCCESS, DEAL_SUCCESS and DEAL_FAIL.
 */
package com.solnonia.myplaysdk.app;

/**
 * Constants
 */
public class State {
    public static final int INIT_SDK_COMPLETE = 0; // 初始化 SDK 完成
    public static final int LOGIN_SUCCESS = 1; // 登入成功
    public static final int LOGIN_FAIL = 2; // 登入失敗
    public static final int LOGIN_CANCEL = 3; // 取消登入
    public static final int DEAL_SUCCESS = 4; // 支付完成
    public static final int DEAL_FAIL = 5; // 支付失敗

}
