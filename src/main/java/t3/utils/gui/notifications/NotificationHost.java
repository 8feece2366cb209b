package t3.utils.gui.notifications;

/**
 * A window that has a notification bar.
 */
public interface NotificationHost {

    NotificationBar getNotificationBar();
}
