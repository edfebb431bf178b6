/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.torsarix.notifications;

public class DorianFirebaseMessagingService {
}
