// Stand-in for the IntelliJ Platform's com.intellij.ide.AppLifecycleListener: told when the IDE's frame is up. In Java,
// as the platform's is, so that listeners may take the arguments as List or MutableList.
package com.intellij.ide;

import com.intellij.util.messages.Topic;
import java.util.List;

public interface AppLifecycleListener {
  Topic<AppLifecycleListener> TOPIC = new Topic<>(AppLifecycleListener.class);

  default void appFrameCreated(List<String> commandLineArgs) {}
}
