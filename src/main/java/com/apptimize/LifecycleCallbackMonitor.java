package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class LifecycleCallbackMonitor implements ActivityMonitor {
	private static final String TAG;
	private static final String[] messages;
	private LifecycleHookRegistry registry;
	List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();

	LifecycleCallbackMonitor(Application application, ClassLoader classLoader) {
		ActivityLifecycleDispatcher dispatcher = new ActivityLifecycleDispatcher(this, null);
		ActivityCallbackRegistrar.register(application, dispatcher);
		if (!DeviceHookSupport.isSupported()) {
			Logger.warning(TAG, String.format(messages[0]));
		} else {
			this.registry = new LifecycleHookRegistry(classLoader);
			if (AppEnvironment.isAppInForeground(application)) {
				Activity foregroundActivity = AppEnvironment.getCurrentActivity(application);
				if (foregroundActivity != null) {
					ActivityResumeTask task = new ActivityResumeTask(this, dispatcher, foregroundActivity);
					TaskDispatcher.enqueueAsync(task);
				}
			}
		}

	}

	public static LifecycleCallbackMonitor getInstance(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return null;
		} else {
			Context applicationContext = context.getApplicationContext();
			if (applicationContext instanceof Application) {
				final AtomicReference<LifecycleCallbackMonitor> resultReference = new AtomicReference<>();
				MonitorInitTask initTask = new MonitorInitTask(applicationContext, context, resultReference);
				TaskDispatcher.runByMode(initTask);
				return resultReference.get();
			} else {
				Logger.warningTagged(TAG, messages[1]);
				return null;
			}
		}
	}

	static {
		String[] decodedMessages = new String[2];
		int messageIndex = 0;
		String obfuscatedString = "zVf)\u0010\u001e";
		int stringNumber = 0;
		// Decode the masked string table
		decode:
		for (char[] encryptedChars = obfuscatedString.toCharArray(); ; encryptedChars = obfuscatedString.toCharArray()) {
			int length = encryptedChars.length;
			int k;
			for (k = 0; length > k; k++) {
				char encryptedChar = encryptedChars[k];
				char key;
				switch (k % 5) {
				case 0:
					key = 30;
					break;
				case 1:
					key = 3;
					break;
				case 2:
					key = '%';
					break;
				case 3:
					key = 'b';
					break;
				default:
					key = 8;
				}

				encryptedChars[k] = (char) (encryptedChar ^ key);
			}

			String decryptedString = new String(encryptedChars).intern();
			switch (stringNumber) {
			case 0:
				decodedMessages[messageIndex] = decryptedString;
				messageIndex = 1;
				obfuscatedString = "exBd;\u0011\r\u00136\u001bJ\u001f\u007fn\f\u0011\t3z\u0006V\u0007|0\u0016\u0002\u001eY)\u0014I\u001ac;\u000f\t\u0006<>>[\rn6Y";
				stringNumber = 1;
				break;
			default:
				decodedMessages[messageIndex] = decryptedString;
				break decode;
			}
		}
		messages = decodedMessages;
		TAG = LifecycleCallbackMonitor.class.getSimpleName();
	}

	@Override
	public void onActivity(Activity activity) {
	}

	@Override
	public synchronized void addListener(ActivityLifecycleListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void addLifecycleListener(LifecycleListener listener) {
		if (this.registry != null) {
			this.registry.addListener(listener);
		}

	}
}
