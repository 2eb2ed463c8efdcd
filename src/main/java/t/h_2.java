package t;

import android.app.Notification;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.List;

public final class h_2 {
    private h_2() {
    }

    // the actions' extras by their position; null when no action has any
    public static SparseArray<Bundle> a(List<?> actions) {
        SparseArray<Bundle> map = null;
        for (int i = 0; i < actions.size(); i++) {
            Bundle extras = ((Notification.Action) actions.get(i)).getExtras();
            if (extras != null) {
                if (map == null) map = new SparseArray<>();
                map.put(i, extras);
            }
        }
        return map;
    }
}
