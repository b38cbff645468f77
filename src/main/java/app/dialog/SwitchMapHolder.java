package app.dialog;

import android.rpl.skillswallet.global.MessageAction;
import android.rpl.skillswallet.global.RedirectTarget;

// Maps enum ordinals to switch case indices
public final class SwitchMapHolder {
    /**
     * Each array is indexed by ordinal(). Listed constants map to case numbers 1..n, and any other
     * constant keeps the default 0.
     */
    public static final int[] $SwitchMap$android$rpl$skillswallet$global$RedirectTarget = new int[RedirectTarget.values().length];
    public static final int[] $SwitchMap$android$rpl$skillswallet$global$MessageAction;

    static {
        $SwitchMap$android$rpl$skillswallet$global$RedirectTarget[RedirectTarget.send_result.ordinal()] = 1;
        $SwitchMap$android$rpl$skillswallet$global$RedirectTarget[RedirectTarget.browser.ordinal()] = 2;
        $SwitchMap$android$rpl$skillswallet$global$RedirectTarget[RedirectTarget.app.ordinal()] = 3;
        $SwitchMap$android$rpl$skillswallet$global$MessageAction = new int[MessageAction.values().length];
        $SwitchMap$android$rpl$skillswallet$global$MessageAction[MessageAction.message_list.ordinal()] = 1;
        $SwitchMap$android$rpl$skillswallet$global$MessageAction[MessageAction.open_message.ordinal()] = 2;
    }
}
