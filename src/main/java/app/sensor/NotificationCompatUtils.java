/*
 * Static helpers over notification data: joining two string lists, turning person objects into
 * strings, reading a Notification's extras, and collecting each action's extras by index into a
 * SparseArray.
 */
package app.sensor;

import android.app.Notification;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class NotificationCompatUtils {
    private NotificationCompatUtils() {
    }

    // both lists joined; either may be null
    public static List<String> combineLists(List<String> first, List<String> second) {
        // No copy is made when one side is null, so the caller gets the other list object itself;
        // both null gives null.
        if (first == null) return second;
        if (second == null) return first;
        List<String> joined = new ArrayList<>(first);
        joined.addAll(second);
        return joined;
    }

    // the people's strings
    public static List<String> getPeople(List<?> persons) {
        if (persons == null) return null;
        List<String> people = new ArrayList<>(persons.size());
        for (Object person : persons) {
            // String.valueOf turns a null element into the text "null" rather than failing.
            people.add(String.valueOf(person));
        }
        return people;
    }

    public static Bundle getExtras(Notification notification) {
        return notification.extras;
    }

    // the actions' extras by their position; null when no action has any
    public static SparseArray<Bundle> buildActionExtrasMap(List<?> actions) {
        SparseArray<Bundle> map = null;
        for (int i = 0; i < actions.size(); i++) {
            // Every element must be a Notification.Action or the cast throws; a null list also
            // throws, at actions.size().
            Bundle extras = ((Notification.Action) actions.get(i)).getExtras();
            if (extras != null) {
                if (map == null) map = new SparseArray<>();
                map.put(i, extras);
            }
        }
        return map;
    }
}
