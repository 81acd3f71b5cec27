/*
 * Starts the game twice in one process with the same game_init. The test checks that a tagged
 * record written during the first run is read on the second, and that the request worker still
 * serves requests after the restart. The first run only writes, because the record does not exist
 * yet. The second run reads it back and reports its request as done.
 */
package com.tordetix.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tordetix.android.PipActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.sanguo.GameLaunch;
import com.tordetix.util.GameUtils;
import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(PortTestRunner.class)
public class ScriptRecordsTest {
    @Test
    public void gameStartedAgainReadsTheRecordsAndServesRequests() throws Exception {
        // game_init reads the tagged record t_record into the value t_read (native 208), then
        // writes "kept" there (209), and asks the request worker to load t_none (4870), whose
        // completion each frame reports in t_done (4871).
        ModuleBuilder init = new ModuleBuilder(1);
        int record = init.atom("t_record");
        Code start = new Code(0).push(1).call(12291, 1, false)
                .push(record).call(208, 1, true).setGlobal(0)
                .global(0).when(new Code(0).push(init.atom("t_read")).global(0).call(4102, 2, false))
                .push(record).push(init.atom("kept")).call(31, 1, true).call(209, 2, false)
                .push(0).push(init.atom("t_none")).call(4870, 2, true).setGlobal(1).ret();
        Code frame = new Code(0).push(init.atom("t_done")).global(1).call(4871, 1, true)
                .call(4097, 2, false).ret();
        ActivityController<PipActivity> first = GameLaunch.created();
        GameLaunch.store("game_init", GameLaunch.module(init, start, frame));
        // t_read is cleared, so the null check after the first run shows the record was absent
        // then and not left over from an earlier test.
        GameUtils.removeValue("t_read");
        GameLaunch.started(first);
        // The record only appears once start has reached native 209; the first launch is not
        // stopped before that.
        GameLaunch.until("the record", 5000, () -> GameUtils.readTaggedRecord("t_record", (byte) 0) != null);
        GameLaunch.stop(first);
        assertNull(GameUtils.getValue("t_read"));
        // The player starts the game again later, in the same process.
        Thread.sleep(200);

        // t_done is reset to 0, so the wait below needs the second run's frame function to report
        // the request.
        GameUtils.putInt("t_done", 0);
        ActivityController<PipActivity> second = GameLaunch.created();
        // init still holds start and frame from the first launch's GameLaunch.module call, so it
        // is stored as it is.
        GameLaunch.store("game_init", init);
        GameLaunch.started(second);
        try {
            GameLaunch.until("the record read", 5000, () -> GameUtils.getValue("t_read") != null);
            assertEquals("kept", new String((byte[]) GameUtils.getValue("t_read"), "UTF-8"));
            GameLaunch.until("the request served", 5000, () -> GameUtils.getInt("t_done") == 1);
        } finally {
            GameLaunch.stop(second);
        }
    }
}
