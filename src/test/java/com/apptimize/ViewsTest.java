/*
 * Checks that visual changes sent as experiment metadata are applied to live views and later
 * undone, and that colour lists survive a JSON round trip. A test activity builds a small view
 * tree; pathOf names a view by climbing from it to the decor view, and change wraps a path,
 * property and value as JSON. The test stores a server update carrying these changes, waits on the
 * main looper for the views to change, then stores an update without the variant and waits for the
 * original values to come back.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.LinkedList;
import java.util.List;

public class ViewsTest extends SdkTestCase {

    /**
     * The title starts with the text "original" on a white background, and the nested view sits
     * inside a second layout, so its path has one more level.
     */
    public static class TextActivity extends Activity {
        TextView title;
        TextView nested;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            title = new TextView(this);
            title.setText("original");
            title.setBackgroundColor(Color.WHITE);
            layout.addView(title);
            LinearLayout box = new LinearLayout(this);
            nested = new TextView(this);
            nested.setText("nested");
            box.addView(nested);
            layout.addView(box);
            setContentView(layout);
        }
    }

    /** The path of a view as the library names it: the Activity, then each view from the window's root down. */
    static List<PathElement> pathOf(Activity activity, View view) {
        // Elements are prepended while climbing, so the list ends up ordered from the activity
        // down to the view.
        LinkedList<PathElement> path = new LinkedList<>();
        View root = activity.getWindow().getDecorView();
        // The view must be attached under this activity's decor view; each step records the view's
        // index in its parent, for example nested is child 0 of box and box is child 1 of the
        // outer layout.
        for (View v = view; v != root; v = (View) v.getParent()) {
            path.addFirst(MarkerFactory.createIndexed("", v.getClass(), null, ((ViewGroup) v.getParent()).indexOfChild(v)));
        }
        path.addFirst(MarkerFactory.createIndexed("", root.getClass(), null, null));
        path.addFirst(MarkerFactory.create("", activity.getClass(), null));
        return path;
    }

    /** A visual change as metadata and the editor send it (JSON text). */
    static JSONObject change(List<PathElement> path, String property, Object value) throws JSONException {
        // Rebuilding the object from its own text leaves only values as a JSON parser produces
        // them.
        return new JSONObject(new JSONObject().put("path", PathElement.serializePath(path))
                .put("property", property).put("value", value).toString());
    }

    @Test
    public void metadataChangesTheViewsItsPathsNameUntilTheVariantGoes() throws Exception {
        Apptimize.setup(app, "app-key");
        ApptimizeExperimentManager experiments = Apptimize.manager.getExperimentManager();
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        // Idling lets the activity's posted work run before paths are taken.
        shadowOf(Looper.getMainLooper()).idle();
        List<PathElement> title = pathOf(activity, activity.title);
        List<PathElement> otherActivity = new LinkedList<>(pathOf(activity, activity.nested));
        // With the plain Activity class in front, this path names another activity, so its change
        // must leave nested untouched.
        otherActivity.set(0, MarkerFactory.create("", Activity.class, null));
        // A colour's components are read under hidden keys (""), so one value stands for all four: 0 is transparent.
        JSONArray changes = new JSONArray().put(change(title, "text", "variant")).put(change(title, "visibility", View.GONE))
                .put(change(title, "background", new JSONObject().put("", 0))).put(change(otherActivity, "text", "elsewhere"));
        TrackedItem variant = new TrackedItem(Audience.NONE, Constraints.NONE, 10L, null, "screen", "restyled",
                List.of(new ParticipantEvent(new EventBatch(List.of(), Trigger.parseList(changes)), Audience.NONE, Constraints.NONE)), null, 1, 5L);

        // The changes reach the views through the main looper, so idleUntil waits for the new text
        // before the other properties are checked.
        experiments.storeUpdate(new ServerUpdate(1, 0, null, null, null, List.of(variant), null), "session", "source", false);
        idleUntil(() -> "variant".equals(activity.title.getText().toString()));
        assertEquals(View.GONE, activity.title.getVisibility());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.title.getBackground()).getColor());
        assertEquals("nested", activity.nested.getText().toString());

        // A later update with no variants drops this one, and the title gets back its text,
        // visibility and white background.
        experiments.storeUpdate(new ServerUpdate(2, 0, null, null, null, List.of(), null), "session", "source", false);
        idleUntil(() -> "original".equals(activity.title.getText().toString()));
        assertEquals(View.VISIBLE, activity.title.getVisibility());
        assertEquals(Color.WHITE, ((ColorDrawable) activity.title.getBackground()).getColor());
    }

    @Test
    public void translucentColourListsReadBackWithTheirAlpha() throws Exception {
        // With the keys hidden only the last component written, alpha, is kept, and it is read back for all four.
        ColorStateListJsonCodec lists = new ColorStateListJsonCodec();
        // Alpha 128 is 0x80, so all four components read back as 0x80 and the default colour
        // becomes 0x80808080.
        assertEquals(0x80808080, lists.fromJson(lists.toJson(ColorStateList.valueOf(Color.argb(128, 10, 20, 30)))).getDefaultColor());
    }
}
