/*
 * Keeps one static listener list and a single registered receiver shared by all callers.
 * addListener registers the receiver on first use, and removeListener unregisters it once the list
 * is empty. onReceive reads the PDUs from the SMS broadcast and joins multi-part bodies per
 * sender. It then calls every listener with each sender and the full text.
 */
package com.solnonia.login.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.solnonia.login.utils.L;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands incoming SMS to the listeners that are added. One receiver is registered, on the context
 * of the first addListener, while at least one listener is added; the app needs the
 * android.permission.RECEIVE_SMS permission for it to get anything.
 */
public class SMSReceiver extends BroadcastReceiver {

	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	public interface GetMessageResponseListener {

		void onReceiverMessage(String msisdn, String message);
	}

	/**
	 * The list's own monitor guards it together with receiver and registeredContext.
	 */
	private static final List<GetMessageResponseListener> listeners =
			new ArrayList<GetMessageResponseListener>();
	private static SMSReceiver receiver;
	private static Context registeredContext;

	public static void addListener(Context context, GetMessageResponseListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (listeners) {
			// Adding the same listener twice keeps a single entry, so one removeListener call
			// takes it out.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
			if (receiver == null) {
				SMSReceiver newReceiver = new SMSReceiver();
				IntentFilter filter = new IntentFilter(SMS_RECEIVED_ACTION);
				// SMS_RECEIVED is a protected broadcast only the system sends, so the receiver
				// is exported for it.
				if (Build.VERSION.SDK_INT >= 33) {
					context.registerReceiver(newReceiver, filter, Context.RECEIVER_EXPORTED);
				} else {
					context.registerReceiver(newReceiver, filter);
				}
				receiver = newReceiver;
				// The registering context is kept because unregisterReceiver has to be called on
				// that same context.
				registeredContext = context;
				L.d("SMSReceiver registered");
			}
		}
	}

	public static void removeListener(Context context, GetMessageResponseListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
			// Runs only when the last listener leaves. The finally block resets the state even if
			// unregisterReceiver throws, so a later addListener registers again.
			if (listeners.isEmpty() && receiver != null) {
				try {
					registeredContext.unregisterReceiver(receiver);
					L.d("SMSReceiver unregistered");
				} finally {
					receiver = null;
					registeredContext = null;
				}
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		// pdus holds the raw PDU byte arrays of the SMS_RECEIVED broadcast, and format names their
		// encoding, "3gpp" or "3gpp2".
		Object[] pdus = (Object[]) extras.get("pdus");
		if (pdus == null) {
			return;
		}
		String format = extras.getString("format");

		// A long SMS comes as several PDUs from one sender; their bodies are joined in order.
		Map<String, StringBuilder> messages = new LinkedHashMap<String, StringBuilder>();
		for (Object pdu : pdus) {
			SmsMessage smsMessage = createMessage((byte[]) pdu, format);
			if (smsMessage == null) {
				// An unreadable PDU is skipped, and the other parts are still delivered.
				continue;
			}
			String address = smsMessage.getOriginatingAddress();
			String body = smsMessage.getMessageBody();
			// Example: PDUs A1 and A2 from one sender and B1 from another give two messages,
			// "A1A2" and "B1", in the order first seen.
			StringBuilder text = messages.get(address);
			if (text == null) {
				text = new StringBuilder();
				messages.put(address, text);
			}
			if (body != null) {
				text.append(body);
			}
		}

		List<GetMessageResponseListener> current;
		synchronized (listeners) {
			// Copied under the lock, so a listener may add or remove itself during delivery with
			// no ConcurrentModificationException and no lock held.
			current = new ArrayList<GetMessageResponseListener>(listeners);
		}
		for (Map.Entry<String, StringBuilder> message : messages.entrySet()) {
			for (GetMessageResponseListener listener : current) {
				listener.onReceiverMessage(message.getKey(), message.getValue().toString());
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static SmsMessage createMessage(byte[] pdu, String format) {
		try {
			// createFromPdu(pdu, null) gives null, so without a format the phone's own one is used.
			if (Build.VERSION.SDK_INT >= 23 && format != null) {
				return SmsMessage.createFromPdu(pdu, format);
			}
			return SmsMessage.createFromPdu(pdu);
		} catch (RuntimeException e) {
			L.e("unreadable SMS pdu", e);
			return null;
		}
	}
}
