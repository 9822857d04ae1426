/*
 * Has no fields or methods, so only its type carries meaning.
 */
package com.torvovex.torvovex.event;

public class TabChangedEvent {

}
