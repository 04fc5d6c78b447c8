/*
 * Keeps one PushParams, the tag and alias lists and the set of started channel names for the whole
 * process, reached through a double-checked getInstance. getParams rebinds the shared PushParams
 * to each caller's context; none of the collections are synchronized.
 */
package app.push.config;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide holder for params, tags, aliases and the started push channels. The lists are
 * created on first access and are never null.
 */
public class PushState {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile PushState instance;

    public PushParams params;
    public Set<String> channels = new HashSet<>();
    public ArrayList<String> tags;
    public ArrayList<String> aliases;

    public static PushState getInstance() {

        if (instance == null) {
            synchronized (PushState.class) {
                if (instance == null) {
                    instance = new PushState();
                }
            }
        }
        return instance;
    }

    /**
     * Not synchronized: concurrent callers share one PushParams whose context ends up as the last
     * one set.
     */
    public PushParams getParams(Context context) {

        if (params == null) {
            params = new PushParams(context);
        } else {
            this.params.setContext(context);
        }

        return params;
    }

    public ArrayList<String> getAliases() {

        if (aliases == null) {
            aliases = new ArrayList<>();
        }
        return aliases;
    }

    public ArrayList<String> getTags() {

        if (tags == null) {
            tags = new ArrayList<>();
        }

        return tags;
    }

    public Set<String> getChannels() {

        return this.channels;
    }
}
