/*
 * Adds nothing of its own; all behavior comes from PushMessageService.
 */
package com.syriza.cmp.freecall;

import app.push.PushMessageService;

public class MyFirebaseMessagingService extends PushMessageService {
}
