/*
 * Push receiver that inherits all behavior from its superclass unchanged.
 */
package com.draratro.android;

import org.android.agoo.mezu.MeizuPushReceiver;

public class QxMeizuPushReceiver extends MeizuPushReceiver {
}
