package com.ralteto.yzx.wxapi;

/**
 * 微信登录/分享回调入口（包名必须是 <applicationId>.wxapi）
 *
 * 注意：
 * - 处理逻辑全部继承自 WXPayEntryActivity
 */
public class WXEntryActivity extends WXPayEntryActivity {
}
