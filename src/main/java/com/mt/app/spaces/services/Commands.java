package com.mt.app.spaces.services;

import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Notification.GCM.GCMCommandInterface;
import com.mt.app.spaces.Notification.GCM.commands.MessageReceiveCommand;
import com.mt.app.spaces.Notification.GCM.commands.NotificationSendCommand;
import com.mt.app.spaces.Notification.GCM.commands.TopCounterUpdateCommand;
import com.mt.app.spaces.Notification.commands.LentaUpdateCommand;
import com.mt.app.spaces.base.Command;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton lookup from a push act code to its handler. The two maps are separate, so code 1 means
 * different commands in each. Unknown codes return null, and callers must handle that.
 */
class Commands
{
    public static final Commands INSTANCE = new Commands();
    private Map<Integer, GCMCommandInterface> GCMCommand;
    private Map<Integer, Command> NotificationCommand;

    private Commands()
    {
        GCMCommand = new HashMap<>();
        GCMCommand.put(ApiConst.API_ACT.MAIL_MESSAGE_RECEIVE, new MessageReceiveCommand());
        GCMCommand.put(ApiConst.API_ACT.NOTIFICATION_SEND, new NotificationSendCommand());
        GCMCommand.put(ApiConst.API_ACT.TOP_COUNTER_UPDATE, new TopCounterUpdateCommand());

        NotificationCommand = new HashMap<>();
        NotificationCommand.put(1, new LentaUpdateCommand());
    }

    public GCMCommandInterface processGCM(Integer act){
        return GCMCommand.get(act);
    }

    public Command processNotify(Integer act){
        return NotificationCommand.get(act);
    }

}
