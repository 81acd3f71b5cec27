package com.tordetix.sanguo;

import com.tordetix.vm.ModuleBuilder;
import com.tordetix.vm.ModuleBuilder.Code;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes game_init.etf, the first script, which ships in src/main/resources/{AndroidSmall,Android,
 * AndroidLarge}/ for the resource store's classpath fallback. Its init connects to the game server
 * that the setting Game-Server names (native 4105 reads it, native 8216 connects) and holds the
 * world's update (native 12291) until a script asks for the world. Run main from the project
 * directory to write the files again; GameStartTest checks that the shipped ones are this module.
 */
public class GameInit {
    public static ModuleBuilder module() {
        ModuleBuilder module = new ModuleBuilder(1);
        int setting = module.atom("Game-Server");
        module.function(new Code(0).push(setting).call(4105, 1, true).call(8216, 1, false)
                .push(1).call(12291, 1, false).ret());
        for (int i = 1; i < 6; i++) {
            module.function(new Code(0).ret());
        }
        return module;
    }

    public static void main(String[] args) throws IOException {
        byte[] etf = module().etf();
        for (String model : new String[] {"AndroidSmall", "Android", "AndroidLarge"}) {
            FileOutputStream out = new FileOutputStream("src/main/resources/" + model + "/game_init.etf");
            out.write(etf);
            out.close();
        }
    }
}
