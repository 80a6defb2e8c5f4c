package com.bravalia.juicedefender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Enabled by Main only while an SMS password of more than 3 characters is set. A received SMS whose
 * text is that password asks the service for mobile data, as a received MMS does: on now, and
 * allowed off again 3 minutes later.
 */
public final class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
		if (pdus == null) {
			return;
		}
		final String password = JuiceDatabase.getString(109566240);
		for (final Object pdu : pdus) {
			final SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
			if (message != null && password.equals(message.getMessageBody().trim())) {
				JuiceDatabase.logInfo("JuiceDefender.SMS", "SMS password received");
				context.sendBroadcast(new Intent("com.bravalia.juicedefender.action.MMS_RECEIVER"));
				return;
			}
		}
	}
}
