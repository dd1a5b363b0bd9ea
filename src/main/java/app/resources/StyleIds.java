/*
 * Holds fixed integer resource ids named after notification text and layout styles.
 */
package app.resources;

public final class StyleIds {
    public final static int TextAppearance_Compat_Notification = 2131624276;
    public final static int TextAppearance_Compat_Notification_Info = 2131624277;
    public final static int TextAppearance_Compat_Notification_Line2 = 2131624278;
    public final static int TextAppearance_Compat_Notification_Time = 2131624279;
    public final static int TextAppearance_Compat_Notification_Title = 2131624280;

    /**
     * These three widget style ids come after the five text appearance ids above.
     */
    public final static int Widget_Compat_NotificationActionContainer = 2131624503;
    public final static int Widget_Compat_NotificationActionText = 2131624504;
    public final static int Widget_Support_CoordinatorLayout = 2131624607;
}
