package com.sylalor.cairo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register our plugins before the Bridge builds its plugin map in super.onCreate().
        registerPlugin(AdhanPlugin.class);
        registerPlugin(PlayerPlugin.class);
        // The web side reaches this plugin as "Compass", its @CapacitorPlugin name.
        registerPlugin(CompassPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
