/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package com.rendatra.security.event;

public class RefreshEvent {
}
