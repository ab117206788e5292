package cn.sybedor.android.utils;

/**
 * The device and app values that EnvInfo.get reads.
 */
public enum EnvKey {
	APP_VERSION,
	DEVICE_ID,
	CHANNEL,
	APP_PACKAGE,
	DEVICE_MODEL,
	SCREEN_SIZE,
	SDK_VERSION,
	OPERATORS,
	PROCESS_NAME
}
