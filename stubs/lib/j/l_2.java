// Stand-in for the notification builder the app calls by its shrunk name j.l_2 (androidx.core's
// NotificationCompat.Builder, which no reachable registry serves): e = title, g = category,
// f = priority, d = text, a = build.
package j;

import android.app.Notification;
import android.content.Context;

public class l_2 {
    private final Notification.Builder builder;

    public l_2(Context context, String channelId) {
        builder = new Notification.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon);
    }

    public l_2 e(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public l_2 g(String category) {
        builder.setCategory(category);
        return this;
    }

    public l_2 f(int priority) {
        builder.setPriority(priority);
        return this;
    }

    public l_2 d(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    public Notification a() {
        return builder.build();
    }
}
