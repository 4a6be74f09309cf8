/*
 * Works like Dashboard but with action notification_board: the platform URL plus the applicationId
 * from CoreData, shown in DashboardActivity.
 */
package net.talveren.asdk.api.ui;

import android.content.Context;

import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

/**
 * Opens the platform's notification board of the app.
 */
public final class NotificationBoard {

	private NotificationBoard() {
	}

	public static void launch(Context context) {
		DashboardActivity.show(context,
				Url.getPfUrl() + "?action=notification_board&app_id=" + CoreData.get("applicationId"));
	}
}
