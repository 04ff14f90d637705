/*
 * Checks that ListenerAwareAsyncTask keeps a result that finished while no listener was
 * registered, hands it over on the next register, and does not hand it over again on a second one.
 * get waits for the background work, and idling the main looper runs any queued delivery before
 * each assertion.
 */
package co.uk.zalvolia.fastdeliveryroute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ListenerAwareAsyncTaskTest {

    @Test
    public void resultThatCameWithNoListenerIsHandedOverOnceOnRegister() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> received = new ArrayList<>();
        ListenerAwareAsyncTask.OnCompleteListener<Integer, String> listener =
                new ListenerAwareAsyncTask.OnCompleteListener<Integer, String>() {
                    @Override
                    public void onComplete(String result) {
                        received.add(result);
                    }

                    @Override
                    public void onProgress(Integer... values) {
                    }
                };
        ListenerAwareAsyncTask<String, Integer, String> task =
                new ListenerAwareAsyncTask<String, Integer, String>(activity, listener) {
                    @Override
                    protected String doInBackground(String... params) {
                        return params[0] + " done";
                    }
                };
        // Unregistering before execute means the task completes with no listener.
        task.unregister();
        task.execute("job");
        task.get(5, TimeUnit.SECONDS);
        // Idling flushes any delivery posted to the main looper, so an empty list proves nothing
        // was delivered without a listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, received.size());

        task.register(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // A second register must not deliver the stored result again, so the list holds exactly
        // one entry.
        task.register(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("job done"), received);
    }
}
