package example;

import android.app.Activity;
import android.app.Application;

import com.eltenix.DTDApplication;
import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEvent;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEventState;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.people.PlayerPreferences;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static com.eltenix.TestSupport.idleFor;
import static com.eltenix.TestSupport.idleUntil;

/**
 * The host app's part, run against the back end's stand-in (see the README): the stand-in prints
 * the session, progression and profile metrics, and the game's request.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ElteNix.init(app, "demo-key", "demo-secret");
        // Polls until the client reports it is initialized, so the metrics below go to a started
        // SDK.
        idleUntil(() -> SDKClient.getInstance().isInitialized());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        SDKClient.getInstance().addMetric(new ProgressionEvent("level-1", new ProgressionEventParams().put("source", "map"), ProgressionEventState.Opened));
        PlayerPreferences profile = SDKClient.getInstance().getUsersStorages().getDataStorage().getPlayerPreferences();
        profile.setUserData(Collections.<String, Object>singletonMap("name", "Ann"));
        // Real time, not looper time, passes between the level's Opened and Closing events.
        Thread.sleep(2000);
        SDKClient.getInstance().addMetric(new ProgressionEvent("level-1", new ProgressionEventParams().put("success", true), ProgressionEventState.Closing));
        activity.pause().stop();
        Thread.sleep(2000);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        idleFor(2000);

        // the Unity game's part
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        DTDApplication.onApplicationStart("demo-key", "player-1");
        DTDApplication.sendRequest("player-1", System.getProperty("eltenix.balancer").replace("/web", "/game"), "{\"event\":\"level_up\"}");
        idleFor(2000);
    }
}
