/*
 * Stand-in for the Google Tag Manager container opener, which no registry serves: no server can be
 * reached, so it hands the notifier an empty container at once.
 */
package com.google.tagmanager;

public class ContainerOpener {

    public enum OpenType {
        PREFER_NON_DEFAULT
    }

    public interface Notifier {
        void containerAvailable(Container container);
    }

    public static void openContainer(TagManager tagManager, String containerId, OpenType openType,
            Long timeoutMillis, Notifier notifier) {
        notifier.containerAvailable(new Container());
    }
}
