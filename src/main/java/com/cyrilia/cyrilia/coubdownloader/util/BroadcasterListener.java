/*
 * Callback that receives the "msg" string from a Broadcaster's receiver.
 */
package com.cyrilia.cyrilia.coubdownloader.util;

public interface BroadcasterListener
{
    void onMessageReceived(String msg);
}
