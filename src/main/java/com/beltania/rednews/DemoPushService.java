package com.beltania.rednews;

/**
 * The push service the app hands to the push SDK at start; all its work is the SDK's.
 */
public class DemoPushService extends com.igexin.sdk.PushService {
}
