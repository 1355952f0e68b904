/*
 * Process-wide singleton that remembers the current user role through a weak reference. When a new
 * role replaces a viewer or voice-chat role, it exits the old role's room first. Because the
 * reference is weak, streamRunning turns false once the role object is garbage collected, even if
 * nothing clears it.
 */
package com.jalbetec.user;

import com.jalbetec.log.AMSLog;

import java.lang.ref.WeakReference;

public class UserInterfaceManager {

    /**
     * Weak, so this manager never keeps a role object alive; it is null until a role is set and
     * again after null is set.
     */
    private WeakReference<UserInterface> weakUserInterface;

    private UserInterfaceManager() {

    }

    public static UserInterfaceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean streamRunning() {
        return weakUserInterface != null && weakUserInterface.get() != null;
    }

    public void setUserInterface(UserInterface userInterface) {
        AMSLog.i("UserInterfaceManager", "last.weakUserInterface:" + weakUserInterface + " " +
                "userInterface:" + userInterface);
        try {
            if (weakUserInterface != null && userInterface != null) {
                UserInterface lastUserInterface = weakUserInterface.get();

                // Exits only when the old role is a viewer or voice chat and the new one is a main
                // streamer, viewer or voice chat. A null argument clears the reference without
                // exiting.
                if (lastUserInterface != null && (lastUserInterface instanceof LiveViewerInterface
                        || lastUserInterface instanceof VoiceChatUser)) {
                    // 上一次是观众或语聊时，进入新的主播、观众或语聊前先退出旧房间
                    if (userInterface instanceof LiveMainStreamer
                            || userInterface instanceof LiveViewerInterface
                            || userInterface instanceof VoiceChatUser) {
                        AMSLog.e("UserInterfaceManager", "userLastInterface exitRoom");
                        lastUserInterface.exitRoom();
                    }
                }
            }
            // If exitRoom throws, the catch skips this line and the old reference stays in place.
            weakUserInterface = userInterface != null ? new WeakReference<>(userInterface) : null;
        } catch (Exception e) {
            AMSLog.e("UserInterfaceManager", "setUserInterface_exception:" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Holder idiom: the JVM initializes INSTANCE on the first getInstance call, lazily and
     * thread-safely.
     */
    private static final class InstanceHolder {

        final static UserInterfaceManager INSTANCE = new UserInterfaceManager();
    }

}
