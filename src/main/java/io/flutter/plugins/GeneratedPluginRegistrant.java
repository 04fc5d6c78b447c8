/*
 * Registers three plugins with the given registry, each through a registrar fetched under that
 * plugin's fully qualified class name.
 */
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Registers the app's Flutter plugins with the host activity.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
        cm.flutter.push.CMPushFlutterPlugin.registerWith(registry.registrarFor("cm.flutter.push.CMPushFlutterPlugin"));
        app.dalnelio.DalneLioPlugin.registerWith(registry.registrarFor("app.dalnelio.DalneLioPlugin"));
        // This plugin is registered through register rather than registerWith.
        app.syroro.VideoCallHandler.register(registry.registrarFor("app.syroro.VideoCallHandler"));
    }
}
