/*
 * Checks ContextNotifier's delivery rules using the Robolectric application context. A listener
 * added before setContext is called when the context is set, one added while a context is set is
 * called at once, and one added after clearContext is not called.
 */
package app.context;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextNotifierTest {

    @Test
    public void listenersGetTheContextWhenSetAndAtOnceWhenAddedAfter() {
        Context context = RuntimeEnvironment.getApplication();
        ContextNotifier notifier = new ContextNotifier();
        List<Context> early = new ArrayList<>();
        List<Context> late = new ArrayList<>();

        notifier.addListener(early::add);
        assertEquals(0, early.size());
        notifier.setContext(context);
        assertEquals(List.of(context), early);

        notifier.addListener(late::add);
        assertEquals(List.of(context), late);

        notifier.clearContext();
        notifier.addListener(late::add);
        // Still one entry, because the second add came after clearContext and so received nothing.
        assertEquals(1, late.size());
    }
}
