package nl.obdebex.android.push

/**
 * Body of the push token upload: the Firebase registration token of this device.
 */
class PushTokenRequest(val token: String)
