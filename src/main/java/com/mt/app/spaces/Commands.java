/*
 * Singleton registry that maps integer codes to handlers and is filled once in the private
 * constructor. Push payloads are routed by their act code to CommandInterface handlers, and
 * notification types to Command handlers, where type 1 is the feed update.
 */
package com.mt.app.spaces;

import com.mt.app.spaces.GCM.Command.MessageReceive;
import com.mt.app.spaces.GCM.Command.NotificationSend;
import com.mt.app.spaces.GCM.Command.TopCounterUpdate;
import com.mt.app.spaces.GCM.CommandInterface;
import com.mt.app.spaces.Notification.Command.LentaUpdate;

import java.util.HashMap;
import java.util.Map;

class Commands {
    public static final Commands INSTANCE = new Commands();
    private Map<Integer, CommandInterface> GCMCommand;
    private Map<Integer, Command> NotificationCommand;

    private Commands() {
        GCMCommand = new HashMap<>();
        GCMCommand.put(ApiQuery.API_ACT.MAIL_MESSAGE_RECEIVE, new MessageReceive());
        GCMCommand.put(ApiQuery.API_ACT.NOTIFICATION_SEND, new NotificationSend());
        GCMCommand.put(ApiQuery.API_ACT.TOP_COUNTER_UPDATE, new TopCounterUpdate());

        NotificationCommand = new HashMap<>();
        NotificationCommand.put(1, new LentaUpdate());
    }

    /**
     * Returns null for an unmapped code, so a caller that invokes execute on the result must
     * expect a NullPointerException.
     */
    public CommandInterface processGCM(Integer act) {
        return GCMCommand.get(act);
    }

    public Command processNotify(Integer act) {
        return NotificationCommand.get(act);
    }
}
