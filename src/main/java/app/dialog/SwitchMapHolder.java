/*
 * Holds two lookup tables, indexed by the ordinal of NotificationActionType and AppLaunchActivity,
 * that give each handled constant a case number: send_result 1, browser 2, app 3; message_list 1,
 * open_message 2.
 */
package app.dialog;

import android.rpl.skillswallet.global.AppLaunchActivity;
import android.rpl.skillswallet.global.NotificationActionType;

// Maps enum ordinals to switch case indices
public final class SwitchMapHolder {
    /**
     * Each table is sized by values().length, so every ordinal is a valid index. Constants not
     * assigned below keep the array default of 0, which matches none of the case numbers.
     */
    public static final int[] $SwitchMap$android$rpl$skillswallet$global$NotificationActionType = new int[NotificationActionType.values().length];
    public static final int[] $SwitchMap$android$rpl$skillswallet$global$AppLaunchActivity;

    static {
        $SwitchMap$android$rpl$skillswallet$global$NotificationActionType[NotificationActionType.send_result.ordinal()] = 1;
        $SwitchMap$android$rpl$skillswallet$global$NotificationActionType[NotificationActionType.browser.ordinal()] = 2;
        $SwitchMap$android$rpl$skillswallet$global$NotificationActionType[NotificationActionType.app.ordinal()] = 3;
        $SwitchMap$android$rpl$skillswallet$global$AppLaunchActivity = new int[AppLaunchActivity.values().length];
        $SwitchMap$android$rpl$skillswallet$global$AppLaunchActivity[AppLaunchActivity.message_list.ordinal()] = 1;
        $SwitchMap$android$rpl$skillswallet$global$AppLaunchActivity[AppLaunchActivity.open_message.ordinal()] = 2;
    }
}
