/*
 * The constructor uses the builder to build a policy dialog UI with a fixed authorization title
 * and HTML body text. The result of build() is not kept in any field.
 */
package sms;

import com.mob.MobSDK;
import com.mob.commons.dialog.entity.InternalPolicyUi;

public final class PolicyDialogHelper {
    public static PolicyDialogHelper instance;


    public PolicyDialogHelper() {
        MobSDK.getContext();
        // 服务授权策略弹窗
        new InternalPolicyUi.Builder()
                // 隐私策略弹窗标题文本
                .setTitleText("服务授权")
                // 隐私策略弹窗内容文本
                .setContentText("为了给您提供Mobservice相关产品服务，请您详细查看我们的隐私政策，详见<a href=\"http://www.mob.com/about/policy\">http://www.mob.com/about/policy</a>。如您同意我们的隐私政策，请点击“接受”，如您不同意我们的隐私政策，请点击“拒绝”。")
                .build();
    }



}
