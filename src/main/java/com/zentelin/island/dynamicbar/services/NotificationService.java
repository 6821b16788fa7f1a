package com.zentelin.island.dynamicbar.services;

import android.service.notification.NotificationListenerService;

/**
 * The app's notification listener, which the notification-access settings list.
 */
public class NotificationService extends NotificationListenerService {
}
