package f2;

import android.app.Notification;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class f_2 {
    private f_2() {
    }

    // pixels for dp on this display
    public static int h(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // both lists joined; either may be null
    public static List<String> E(List<String> first, List<String> second) {
        if (first == null) return second;
        if (second == null) return first;
        List<String> joined = new ArrayList<>(first);
        joined.addAll(second);
        return joined;
    }

    // the people's strings
    public static List<String> s0(List<?> persons) {
        if (persons == null) return null;
        List<String> people = new ArrayList<>(persons.size());
        for (Object person : persons) {
            people.add(String.valueOf(person));
        }
        return people;
    }

    public static Bundle i0(Notification notification) {
        return notification.extras;
    }
}
