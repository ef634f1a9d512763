package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedList;
import java.util.List;

public class ViewsTest extends SdkTestCase {

    public static class TextActivity extends Activity {
        TextView title;
        TextView nested;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            title = new TextView(this);
            title.setText("original");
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
    static List<ComparableValue> pathOf(Activity activity, View view) {
        LinkedList<ComparableValue> path = new LinkedList<>();
        View root = activity.getWindow().getDecorView();
        for (View v = view; v != root; v = (View) v.getParent()) {
            path.addFirst(MarkerFactory.createIndexed("", v.getClass(), null, ((ViewGroup) v.getParent()).indexOfChild(v)));
        }
        path.addFirst(MarkerFactory.createIndexed("", root.getClass(), null, null));
        path.addFirst(MarkerFactory.create("", activity.getClass(), null));
        return path;
    }

    private static void resumeWith(ViewBindingManager vbm, ActivityController<TextActivity> controller, BindingState.Change... changes) {
        vbm.nesting = vbm.nesting.next(List.of(changes));
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aResumedActivityShowsTheVariantTextAndGetsItsOwnBackWhenTheVariantGoes() {
        Apptimize.setup(app, "app-key");
        ViewBindingManager vbm = Apptimize.viewBindingManager;
        ActivityController<TextActivity> controller = Robolectric.buildActivity(TextActivity.class).create();
        TextView title = controller.get().title;

        resumeWith(vbm, controller, new BindingState.Change(pathOf(controller.get(), title), "text", "variant", null));
        assertEquals("variant", title.getText().toString());

        // a refresh binds the views to the experiment manager's state again, which holds no change
        vbm.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("original", title.getText().toString());
    }

    @Test
    public void aChangeReachesOnlyTheViewItsPathNames() {
        Apptimize.setup(app, "app-key");
        ActivityController<TextActivity> controller = Robolectric.buildActivity(TextActivity.class).create();
        TextActivity activity = controller.get();
        List<ComparableValue> otherActivity = new LinkedList<>(pathOf(activity, activity.nested));
        otherActivity.set(0, MarkerFactory.create("", Activity.class, null));

        resumeWith(Apptimize.viewBindingManager, controller,
                new BindingState.Change(pathOf(activity, activity.title), "text", "variant", null),
                new BindingState.Change(otherActivity, "text", "elsewhere", null));

        assertEquals("variant", activity.title.getText().toString());
        assertEquals("nested", activity.nested.getText().toString());
    }
}
