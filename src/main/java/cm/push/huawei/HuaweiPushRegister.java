/*
 * Registers with HMS push by requesting a token asynchronously and turning the answer into a
 * "register" command message for the shared push SDK. The stored registration id is first loaded
 * into the inherited regId field. The token callback then reports status and token through
 * NetworkUtils.dispatchCommand.
 */
package cm.push.huawei;

import android.content.Context;

import com.cmcm.sdk.push.PushSdk;
import com.cmcm.sdk.push.api.CMPushCommandMessage;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.support.api.push.TokenResult;

import push.util.Logger;
import push.util.NetworkUtils;

import java.util.ArrayList;

public class HuaweiPushRegister extends PushSdk {
    @Override
    public void onTokenChanged(Context context, String regId) {

    }

    @Override
    public void register(final Context context) {
        HuaweiPushStore store = HuaweiPushStore.getInstance(context);
        if (store != null) {
            // If the store cannot be created (null context on first use), regId keeps its previous
            // value.
            regId = store.getRegId();
        }
        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int resultCode, TokenResult tokenResult) {
                // The message is dispatched even when tokenResult or its parts are null, in which
                // case it carries only the command and platform. The callback's resultCode is
                // logged but not copied into the message.
                CMPushCommandMessage message = new CMPushCommandMessage();
                message.setCommand("register");
                message.setPlatForm("huawei");
                if (tokenResult != null) {
                    if (tokenResult.getStatus() != null) {
                        message.setResultCode(tokenResult.getStatus().getStatusCode());
                        message.setReason(tokenResult.getStatus().getStatusMessage());
                    }
                    if (tokenResult.getTokenRes() != null) {
                        ArrayList<String> args = new ArrayList<String>();
                        // The token is the single command argument.
                        args.add(tokenResult.getTokenRes().getToken());
                        message.setCommandArguments(args);
                    }
                }
                Logger.debug("华为打开push  \n+rtnCode" + resultCode);
                NetworkUtils.dispatchCommand(context, message);
            }
        });
    }
}
