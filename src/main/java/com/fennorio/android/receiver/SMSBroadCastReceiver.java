/*
 * Receiver that, once a listener is set, collects the bodies of an incoming SMS broadcast and
 * passes the joined text to MessageListener.onReceived.
 */
package com.fennorio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Registered by the screens that wait for a verification SMS. Hands the listener the text of
 * each incoming SMS (the parts of a long message joined).
 */
public class SMSBroadCastReceiver extends BroadcastReceiver {

    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    private MessageListener mMessageListener;

    public interface MessageListener {
        void onReceived(String message);
    }

    public void setOnReceivedMessageListener(MessageListener messageListener) {
        this.mMessageListener = messageListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts of another action, and any that arrive before a listener is set, are ignored.
        if (!SMS_RECEIVED_ACTION.equals(intent.getAction()) || mMessageListener == null) {
            return;
        }
        // A long message arrives as several SmsMessage parts in order. Their bodies are appended
        // in that order, skipping null parts, so the listener gets one string, which may be empty.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        mMessageListener.onReceived(body.toString());
    }
}
