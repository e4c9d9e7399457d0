package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Stand-in for the WeChat app, a program that is absent from this host (Robolectric), for tests
 * and the example. install() puts a package com.tencent.mm into the package manager as the real
 * WeChat SDK checks it: signed with the certificate that the SDK trusts, with an SDK version and
 * a pay entry in its metadata. nextRequest() takes what the app sent to WeChat, and reply()
 * answers it as WeChat does: a response of the request's type, sent through the SDK's own channel
 * to the app's wxapi activity, which it starts. The caller gives the answer's code; an unpaid
 * answer is a cancel (BaseResp.ErrCode.ERR_USER_CANCEL).
 */
public final class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";

    private WeChatApp() {
    }

    public static void install() throws ReflectiveOperationException {
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                PACKAGE + ".pay.PayEntryActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The next activity intent that the app sent to WeChat, or null; others are passed over. */
    public static Intent nextRequest() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                return intent;
            }
        }
        return null;
    }

    /** Answers a request with errCode and returns the app's wxapi activity that got the answer. */
    public static Activity reply(Intent request, int errCode) throws ClassNotFoundException {
        Bundle req = request.getExtras();
        String entry = ".wxapi.WXEntryActivity";
        BaseResp resp;
        switch (req.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                PayResp pay = new PayResp();
                pay.prepayId = req.getString("_wxapi_payreq_prepayid");
                entry = ".wxapi.WXPayEntryActivity";
                resp = pay;
                break;
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.state = req.getString("_wxapi_sendauth_req_state");
                auth.code = (errCode == BaseResp.ErrCode.ERR_OK) ? UUID.randomUUID().toString() : null;
                resp = auth;
                break;
            default:
                resp = new SendMessageToWX.Resp();
        }
        resp.errCode = errCode;
        resp.transaction = req.getString("_wxapi_basereq_transaction");

        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = request.getStringExtra("_mmessage_appPackage");
        args.targetClassName = args.targetPkgName + entry;
        args.content = "weixin://sendresp";
        args.launchMode = 0;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");

        Application app = RuntimeEnvironment.getApplication();
        Intent[] sent = new Intent[1];
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }

            @Override
            public void startActivity(Intent intent) {
                sent[0] = intent;
            }
        }, args);
        Class<? extends Activity> target = Class.forName(sent[0].getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(target, sent[0]).setup().get();
    }
}
